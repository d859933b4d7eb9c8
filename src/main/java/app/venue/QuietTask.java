/*
 * Adapts a Function0 to Runnable by invoking it and discarding both its result and any Exception.
 * All three kind branches do the same thing. A thrown Error is not caught and still propagates.
 */
package app.venue;

import kotlin.jvm.functions.Function0;

// run a task, swallowing any failure
public final class QuietTask implements Runnable
{
    public final int kind;
    public final Function0 task;

    public QuietTask(final Function0 task, final int kind)
    {
        this.kind = kind;
        this.task = task;
    }

    public final void run()
    {
        switch (this.kind)
        {
            case 0:
            {
                final Function0 task = this.task;

                try
                {
                    // Also catches the checked exceptions that AcceptTask rethrows unchecked, so
                    // they are not passed on to the executor's thread.
                    task.invoke();
                }
                catch (final Exception exception)
                {
                    // ignored
                }
                return;
            }
            case 1:
            {
                final Function0 task = this.task;

                try
                {
                    task.invoke();
                }
                catch (final Exception exception)
                {
                    // ignored
                }
                return;
            }
            default:
            {
                final Function0 task = this.task;

                try
                {
                    task.invoke();
                }
                catch (final Exception exception)
                {
                    // ignored
                }
            }
        }
    }
}

/*
 * Bridges page events to a BoardPresentation: the no-argument call dismisses it. The one-argument
 * call records which page has loaded, marks it ready, and applies the owner's current board when
 * that board's page name, or index when it has none, matches the loaded page.
 */
package app.garrenia.web;

import core.NoResult;
import function.ArgCallback;
import function.NoArgCallback;

import java.util.Objects;

public final class BoardCallbacks implements ArgCallback, NoArgCallback {
    public final BoardPresentation presentation;

    public BoardCallbacks(BoardPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public final Object call() {
        this.presentation.dismiss();
        return NoResult.INSTANCE;
    }

    @Override
    public final Object call(Object page) {
        String name = (String) page;

        BoardPresentation p = this.presentation;
        p.currentPage = name;
        p.pageReady = true;
        String board = p.owner.boardState.currentBoard;
        if (board != null && Objects.equals(Objects.requireNonNullElse(WebViewFactory.getPageName(board), "index"), name)) {
            p.applyBoard(board);
        }

        return NoResult.INSTANCE;
    }
}

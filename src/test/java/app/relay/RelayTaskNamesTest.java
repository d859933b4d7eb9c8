/*
 * Tests the RelayTask built from a descriptor and a Json instance, whose invoke maps each
 * JsonNames alternative name to its element index and throws when two elements share a name. The
 * helpers build the annotation and a class descriptor in plain code, so no serializable class is
 * needed.
 */
package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonNames;
import org.junit.Test;

public class RelayTaskNamesTest {
    public static JsonNames names(String... names) {
        // Implements the annotation interface by hand so it can be attached to descriptor
        // elements. annotationType must return JsonNames.class for it to be recognized as that
        // annotation.
        return new JsonNames() {
            @Override
            public String[] names() {
                return names;
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return JsonNames.class;
            }
        };
    }

    // A class descriptor "Box" whose elements carry the given JsonNames annotations.
    public static SerialDescriptor box(JsonNames... perElement) {
        SerialDescriptor text = SerialDescriptorsKt.PrimitiveSerialDescriptor("text", PrimitiveKind.STRING.INSTANCE);
        // Elements are strings named field0, field1 and so on, none optional, each carrying
        // exactly one annotation.
        return SerialDescriptorsKt.buildClassSerialDescriptor("Box", new SerialDescriptor[0], builder -> {
            for (int i = 0; i < perElement.length; i++) {
                builder.element("field" + i, text, List.of(perElement[i]), false);
            }
            return Unit.INSTANCE;
        });
    }

    @Test
    public void mapsEachAlternativeNameToItsElement() {
        Object names = new RelayTask(0, box(names("a", "aa"), names("b")), Json.Default).invoke();
        // Two names on the first element both map to index 0; an element with no annotation
        // contributes nothing, as the empty box shows.
        assertEquals(Map.of("a", 0, "aa", 0, "b", 1), names);
        assertTrue(((Map<?, ?>) new RelayTask(0, box(), Json.Default).invoke()).isEmpty());
    }

    @Test
    public void refusesANameUsedTwice() {
        try {
            new RelayTask(0, box(names("a"), names("a")), Json.Default).invoke();
            fail();
        } catch (RuntimeException e) {
            // The parenthesized part is replaced by "()", so the check does not depend on how the
            // descriptor prints its elements. The pattern is greedy, spanning from the first "("
            // to the last ")".
            assertEquals("The suggested name 'a' for property field1 is already one of the names for property field0 in Box()",
                    e.getMessage().replaceAll("\\(.*\\)", "()"));
        }
    }
}

package backup;

import codec.BinaryCodec;
import core.ValuePair;

import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/** Derives a backup's file name and the suffix its older copies share from the page's backup JSON. */
public final class BackupNames {
    private BackupNames() {}

    // ("<name> <id>.json", "<id>") from the backup's top-level "name" and "id" fields, so a backup
    // saved under a new name replaces the older "<old name> <id>.json". Without an id it is
    // ("<name>.json", ""), and nothing is pruned. Null when the text is not a JSON object or its
    // name is missing or blank.
    public static ValuePair parseBackupName(String json) {
        JsonObject backup = BinaryCodec.parseObject(json);
        if (backup == null) return null;
        String name = BinaryCodec.getString(backup, "name");
        if (name == null || name.trim().isEmpty()) return null;
        // The id may be a string or a number.
        Object id = backup.get("id");
        String suffix = id instanceof JsonPrimitive && !(id instanceof JsonNull)
            ? ((JsonPrimitive) id).getContent().trim() : "";
        String fileName = suffix.isEmpty() ? name.trim() + ".json" : name.trim() + " " + suffix + ".json";
        return new ValuePair(fileName, suffix);
    }
}

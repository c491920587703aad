/*
 * Builds and fills the app's private data tree under gow3data in the files directory: the user and
 * logs folders, dmc.ini, Lossless.dll and a schema marker. The path helpers only build File
 * objects, except config(File), which first adopts a leftover gow3.ini. prepare() creates the
 * folders and copies data from the older gow3port tree. It falls back to the bundled default
 * settings, rewrites show_fps and, once, upscaler in dmc.ini, and writes the marker last. Each
 * file copy goes through a .migrating file that is synced, checked by length and SHA-256, and then
 * moved over the target.
 */
package com.welvelix.android.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public final class Gow3Data {
    public static final String ROOT_NAME = "gow3data";
    public static final String USER = "user";
    public static final String CONFIG = "dmc.ini";
    public static final String LOSSLESS_DLL = "Lossless.dll";
    public static final String LOGS = "logs";
    /**
     * Name of the file written at the end of prepare(); its content is SCHEMA.
     */
    private static final String MARKER = ".data-schema";
    /**
     * Bytes written to both MARKER and the upscaler marker file.
     */
    private static final String SCHEMA = "1\n";
    // One-time marker: once present, the upscaler setting is no longer forced to off.
    private static final String UPSCALER_MIGRATION_MARKER = "upscaler_default_off";

    private Gow3Data() {}

    public static File root(Context context) { return root(context.getFilesDir()); }
    public static File root(File privateRoot) { return new File(privateRoot, ROOT_NAME); }
    public static File user(Context context) { return new File(root(context), USER); }
    public static File user(File privateRoot) { return new File(root(privateRoot), USER); }
    public static File config(Context context) { return config(context.getFilesDir()); }
    /**
     * Runs migrateLegacyConfig on every call, so a gow3.ini next to an absent dmc.ini is copied
     * before the path is returned; the returned file can still be absent.
     */
    public static File config(File privateRoot) { migrateLegacyConfig(root(privateRoot)); return new File(root(privateRoot), CONFIG); }

    private static final String LEGACY_CONFIG = "gow3.ini";

    // Copies a leftover gow3.ini to dmc.ini when dmc.ini is missing; failures are ignored.
    private static void migrateLegacyConfig(File root) {
        File legacy = new File(root, LEGACY_CONFIG);
        File current = new File(root, CONFIG);
        // An existing dmc.ini always wins, so the old file never overwrites current settings.
        if (current.exists() || !legacy.isFile()) return;
        try {
            copyFileAtomically(legacy, current);
        } catch (Exception ignored) {
        }
    }
    public static File logs(Context context) { return new File(root(context), LOGS); }
    public static File logs(File privateRoot) { return new File(root(privateRoot), LOGS); }
    public static File lossless(Context context) { return new File(root(context), LOSSLESS_DLL); }
    public static File lossless(File privateRoot) { return new File(root(privateRoot), LOSSLESS_DLL); }

    /**
     * Copies the dmc.ini shipped as an asset to the cache and prepares the data tree with it as
     * the default config. Run when the app starts and again before each game launch.
     */
    public static void prepare(Context context) throws Exception {
        // The cached copy is replaced on every call, so it matches the asset bundled with this
        // build.
        File defaults = new File(context.getCacheDir(), CONFIG);
        try (InputStream in = context.getAssets().open(CONFIG)) {
            Files.copy(in, defaults.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The fresh cache copy is only the fallback for a data tree that has no dmc.ini yet.
        prepare(context.getFilesDir(), defaults);
    }

    /**
     * Synchronized so that two callers in the process cannot interleave migrations or dmc.ini
     * rewrites. Any exception ends the sequence before the schema marker is written, so the marker
     * appears only after every step succeeded.
     */
    public static synchronized void prepare(File privateRoot, File defaultConfig) throws Exception {
        File root = root(privateRoot);
        if (!root.exists() && !root.mkdirs()) throw new IOException("Cannot create the Devil May Cry 4 data directory");
        ensureDirectory(new File(root, USER));
        ensureDirectory(new File(root, LOGS));

        // Each legacy item is copied only when its counterpart here is absent, or for folders
        // empty, so repeated calls do nothing once data has moved; the gow3port tree itself is
        // left in place.
        File legacyRoot = new File(privateRoot, "gow3port");
        migrateDirectory(new File(legacyRoot, USER), new File(root, USER));
        migrateFile(new File(legacyRoot, CONFIG), new File(root, CONFIG));
        // Adopt an old gow3.ini in the data directory if dmc.ini is still missing.
        migrateFile(new File(root, LEGACY_CONFIG), new File(root, CONFIG));
        migrateFile(new File(legacyRoot, LOSSLESS_DLL), new File(root, LOSSLESS_DLL));
        migrateDirectory(new File(legacyRoot, LOGS), new File(root, LOGS));

        // This runs after the migrations, so migrated or existing settings take precedence over
        // the bundled defaults; a null or absent default falls through to the next check.
        if (!new File(root, CONFIG).isFile() && defaultConfig != null && defaultConfig.isFile()) copyFileAtomically(defaultConfig, new File(root, CONFIG));
        if (!new File(root, CONFIG).isFile()) throw new IOException("Cannot create the Devil May Cry 4 settings (dmc.ini)");
        // Force show_fps to 0 in an existing settings file, keeping any trailing comment.
        retireShowFps(new File(root, CONFIG));
        // Acts only until its marker file exists, and that file is written on the first run, so
        // later user choices for upscaler are kept.
        switchDefaultUpscalerToOff(new File(root, CONFIG), new File(root, UPSCALER_MIGRATION_MARKER));
        Files.write(new File(root, MARKER).toPath(), SCHEMA.getBytes(StandardCharsets.US_ASCII));
    }

    private static void retireShowFps(File config) throws IOException {
        List<String> lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            String key = lines.get(i).trim();
            // Only a trimmed line where the key is followed by '=' or whitespace counts;
            // show_fps_max=1 is skipped because '_' follows the name.
            if (!key.startsWith("show_fps")) continue;
            String rest = key.substring("show_fps".length());
            if (rest.isEmpty() || (rest.charAt(0) != '=' && !Character.isWhitespace(rest.charAt(0)))) continue;
            // With no '=', indexOf gives -1 and the value is the whole remainder: 'show_fps 1'
            // yields '1' and gets rewritten.
            String value = rest.substring(rest.indexOf('=') + 1).trim();
            if (!value.equals("0")) {
                lines.set(i, "show_fps=0" + trailingComment(lines.get(i)));
                changed = true;
            }
            // Only the first matching line is examined; later show_fps lines stay as they are.
            break;
        }
        // The file is not rewritten when the key is absent or already 0.
        if (!changed) return;
        // Every line is written back with an LF ending and synced before closing so the change
        // reaches storage.
        FileOutputStream out = new FileOutputStream(config);
        try {
            for (String line : lines) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    private static String trailingComment(String original) {
        int semicolon = original.indexOf(';');
        int hash = original.indexOf('#');
        int cut = -1;
        // Cuts at whichever of ';' or '#' comes first: for 'upscaler=fsr # a ; b' the '#' at index
        // 13 wins and ' # a ; b' is returned; with neither the result is empty.
        if (semicolon >= 0 && (hash < 0 || semicolon < hash)) cut = semicolon;
        else if (hash >= 0) cut = hash;
        return cut >= 0 ? " " + original.substring(cut).trim() : "";
    }

    /**
     * Matches the key as retireShowFps does. It also appends upscaler=off when no such line
     * exists, and writes the marker even when nothing changed, so later calls return at once.
     */
    private static void switchDefaultUpscalerToOff(File config, File marker) throws IOException {
        if (marker.isFile()) return;
        List<String> lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
        boolean found = false;
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            String key = lines.get(i).trim();
            if (!key.startsWith("upscaler")) continue;
            String rest = key.substring("upscaler".length());
            if (rest.isEmpty() || (rest.charAt(0) != '=' && !Character.isWhitespace(rest.charAt(0)))) continue;
            found = true;
            String value = rest.substring(rest.indexOf('=') + 1).trim();
            if (!value.equals("off")) {
                lines.set(i, "upscaler=off" + trailingComment(lines.get(i)));
                changed = true;
            }
            break;
        }
        if (!found) {
            lines.add("upscaler=off");
            changed = true;
        }
        if (changed) {
            FileOutputStream out = new FileOutputStream(config);
            try {
                for (String line : lines) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            } finally {
                out.close();
            }
        }
        Files.write(marker.toPath(), SCHEMA.getBytes(StandardCharsets.US_ASCII));
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
    }
    /**
     * A source that is not a regular file, or a target that exists in any form, leaves the target
     * alone.
     */
    private static void migrateFile(File source, File target) throws Exception { if (source.isFile() && !target.exists()) copyFileAtomically(source, target); }

    private static void migrateDirectory(File source, File target) throws Exception {
        // Only migrate into a missing or empty target; the copy is staged and then renamed into place.
        if (!source.isDirectory() || (target.exists() && hasFiles(target))) return;
        // Staging next to the target keeps the final rename within one folder; deleting it first
        // discards leftovers from an interrupted earlier run.
        File staging = new File(target.getParentFile(), target.getName() + ".migrating");
        deleteTree(staging);
        copyTree(source, staging);
        // A target that reaches this point has no listed entries (an empty folder, or a plain file
        // for which listFiles gives null), so removing it loses no listed files.
        if (target.exists()) {
            deleteTree(target);
            if (target.exists()) {
                deleteTree(staging);
                throw new IOException("Cannot replace " + target);
            }
        }
        // renameTo signals failure only by returning false, so it is turned into an exception
        // here.
        if (!staging.renameTo(target)) throw new IOException("Cannot publish " + target);
    }

    /**
     * listFiles returns null for a plain file or an unreadable folder, which counts as empty.
     */
    private static boolean hasFiles(File root) { File[] entries = root.listFiles(); return entries != null && entries.length > 0; }

    private static void copyFileAtomically(File source, File target) throws Exception {
        // The staging path is the target path plus .migrating, for example dmc.ini.migrating.
        File staging = new File(target.getPath() + ".migrating");
        if (staging.exists() && !staging.delete()) throw new IOException("Cannot replace " + staging);
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(staging)) {
            // 1 << 20 is a 1 MiB copy buffer.
            byte[] buffer = new byte[1 << 20];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Synced before verification and the move, so the bytes that are checked and moved are
            // already on storage.
            out.getFD().sync();
        }
        // Both files are read back; on a mismatch the target is never touched.
        if (!sameFile(source, staging)) throw new IOException("User data verification failed: " + source.getName());
        moveAtomically(staging.toPath(), target.toPath());
    }

    private static boolean sameFile(File first, File second) throws Exception {
        // Different lengths return early without hashing; each file gets its own digest instance.
        if (first.length() != second.length()) return false;
        MessageDigest left = MessageDigest.getInstance("SHA-256");
        MessageDigest right = MessageDigest.getInstance("SHA-256");
        return Arrays.equals(hash(first, left), hash(second, right));
    }

    private static byte[] hash(File file, MessageDigest digest) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            // REPLACE_EXISTING lets the move overwrite the target; when the filesystem cannot move
            // atomically, the plain move below is used instead.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copyTree(File source, File target) throws Exception {
        Files.walkFileTree(source.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                // Relativizing the source root against itself gives an empty path, so the first
                // call creates target itself, and deeper folders land at the same relative place.
                Files.createDirectories(target.toPath().resolve(source.toPath().relativize(directory)));
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.copy(file, target.toPath().resolve(source.toPath().relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Files are deleted as they are visited and each folder after its contents; an absent root is
     * a no-op, and a listing error is rethrown and ends the walk.
     */
    public static void deleteTree(File root) throws Exception {
        if (!root.exists()) return;
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException { Files.delete(file); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) throw exception; Files.delete(directory); return FileVisitResult.CONTINUE; }
        });
    }
}

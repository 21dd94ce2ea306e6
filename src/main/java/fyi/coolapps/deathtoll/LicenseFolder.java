/*
 * Picks a per-plugin folder for license files two levels above the plugin's data folder, under
 * .coolapps, and keeps a copy of the configured key there. prepare runs first: it proves the
 * folder writable, writes the shared README once, and moves the named files in, returning the data
 * folder instead on any failure. savedKey and saveKey then read and write license-key.properties,
 * but only when the folder in use is a shared one, as shared tells from its parent's name.
 */
package fyi.coolapps.deathtoll;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Where the plugins keep their licenses: outside their own data folders, so that
 * deleting a plugin's folder on a reset does not take the license away.
 *
 * <pre>&lt;the server's folder&gt;/.coolapps/&lt;plugin&gt;/</pre>
 *
 * <p>Every failure here falls back to the plugin's own folder and says so in the
 * log instead of throwing, and a partial move is rolled back.
 */
final class LicenseFolder {

    /** The shared dot-folder in the server's folder. */
    static final String SHARED = ".coolapps";

    /** The copy of the key, so that a config.yml written anew gets the key back. */
    static final String KEY_FILE = "license-key.properties";

    /** Explains the shared folder, so that it does not look like something to clean out. */
    static final String README = "README.txt";

    private LicenseFolder() {}

    /**
     * Where {@code <id>} keeps its licenses: {@code .coolapps/<id>} in the
     * grandparent of the data folder, or as high up as the path allows.
     */
    static File of(File dataFolder, String id) {
        // Example: a data folder /srv/mc/plugins/Deathtoll with id deathtoll gives
        // /srv/mc/.coolapps/deathtoll; near the filesystem root it falls back to the parent, then
        // to the folder itself.
        File own = dataFolder.getAbsoluteFile();
        File plugins = own.getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        File base = server != null ? server : plugins != null ? plugins : own;
        return new File(new File(base, SHARED), id);
    }

    /**
     * The folder to use, after moving {@code files} in from the data folder.
     * Returns the data folder when the shared one cannot be written.
     */
    static File prepare(File dataFolder, String id, Logger log, String... files) {
        File shared = of(dataFolder, id);
        List<File> staged = new ArrayList<>();
        try {
            // Raised as an IOException so that a folder which cannot be made takes the same
            // fallback path as any other failure.
            if (!shared.isDirectory() && !shared.mkdirs()) {
                throw new IOException("it cannot be created");
            }
            // Creating and deleting an empty file proves the folder can be written before anything
            // is copied, which isDirectory alone would not.
            File probe = new File(shared, ".write-test");
            Files.write(probe.toPath(), new byte[0]);
            Files.delete(probe.toPath());
            // The README goes into .coolapps itself, beside every plugin's folder.
            readme(shared.getParentFile());

            /* Copy everything first; delete the originals only after all copies succeeded. */
            List<File> sources = new ArrayList<>();
            for (String name : files) {
                File from = new File(dataFolder, name);
                File to = new File(shared, name);
                // A file already present in the shared folder is kept and its data-folder original
                // left in place, so an existing shared license is never overwritten.
                if (from.isFile() && !to.exists()) {
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    staged.add(to);
                    sources.add(from);
                }
            }
            for (File from : sources) {
                // A source that will not delete is scheduled for removal at JVM exit; the shared
                // copy is already the one in use.
                if (!from.delete()) from.deleteOnExit();
            }
            if (!staged.isEmpty()) {
                log.info("The license moved to " + shown(shared) + " in the server's folder, where "
                        + "a world reset does not reach it.");
            }
            return shared;
        } catch (IOException | RuntimeException e) {
            /* Undo the copies so the data folder stays the one whole copy. */
            for (File copied : staged) {
                if (!copied.delete()) copied.deleteOnExit();
            }
            log.warning(shown(shared) + " in the server's folder cannot be written ("
                    + e.getMessage() + "): the license stays in " + shown(dataFolder)
                    + ", and deleting that folder takes it away.");
            return dataFolder;
        }
    }

    /** Is this license folder inside the shared folder? */
    static boolean shared(File licenseFolder) {
        File parent = licenseFolder.getAbsoluteFile().getParentFile();
        // Only the parent's name is tested, so any folder whose parent is called .coolapps counts
        // as shared.
        return parent != null && SHARED.equals(parent.getName());
    }

    /** The folder with its parent, for logs and chat: {@code .coolapps/deathtoll/}. */
    static String shown(File folder) {
        File own = folder.getAbsoluteFile();
        File parent = own.getParentFile();
        // Example: /srv/mc/.coolapps/deathtoll gives .coolapps/deathtoll/.
        return (parent == null ? "" : parent.getName() + "/") + own.getName() + "/";
    }

    /** The key saved in the shared folder, or "". Never throws. */
    static String savedKey(File licenseFolder) {
        // Outside a shared folder there is no copy; a missing, unreadable or malformed file also
        // gives empty.
        if (!shared(licenseFolder)) return "";
        File file = new File(licenseFolder, KEY_FILE);
        if (!file.isFile()) return "";
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        return p.getProperty("key", "").trim();
    }

    /**
     * Mirror the key into the shared folder; an empty key removes the copy.
     * True when the folder now holds what was asked, or when there is no shared
     * folder; false when the copy could not be written.
     */
    static boolean saveKey(File licenseFolder, String key, String configFile) {
        if (!shared(licenseFolder)) return true;
        String clean = key == null ? "" : key.trim();
        File copy = new File(licenseFolder, KEY_FILE);
        // Nothing is written when the copy already holds this key. An empty key counts as done
        // when savedKey reads empty, whether or not a file is there.
        if (clean.equals(savedKey(licenseFolder)) && (clean.isEmpty() || copy.isFile())) return true;
        // delete returns false when nothing is there, so a file that was already missing also
        // counts as success.
        if (clean.isEmpty()) return copy.delete() || !copy.exists();

        Properties p = new Properties();
        p.setProperty("key", clean);
        /* Written beside the target and moved over it: a reader sees the old copy or the new one, never half a file. */
        File temp = new File(licenseFolder, KEY_FILE + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                p.store(out, "A copy of license.key in " + configFile + ". "
                        + "When the plugin writes that file anew (its folder was reset), the key goes back "
                        + "in it. \"license deactivate\" removes this copy.");
            }
            // REPLACE_EXISTING lets the move go over an older copy; a failure there falls into the
            // catch below and leaves the old copy as it was.
            Files.move(temp.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // The temp file is removed, or scheduled for exit, so a failed write leaves no stray
            // file, and the caller learns of it through false.
            if (!temp.delete()) temp.deleteOnExit();
            return false;
        }
    }

    /** Written once, never overwritten. */
    private static void readme(File shared) throws IOException {
        File file = new File(shared, README);
        // An existing README, whatever it says, is left alone.
        if (file.exists()) return;
        String nl = System.lineSeparator();
        String text = String.join(nl,
                "Example Works plugins (https://plugins.example/) keep their licenses here.", "",
                "Each plugin with a license key has its own folder: a copy of the key and what the",
                "store (Polar) last said about it, with this server's activation. It is outside the",
                "worlds and outside the plugins' own folders, so that resetting the world, or",
                "deleting a plugin's folder, does not take the license away: the plugin comes back",
                "with it, on the same activation.", "",
                "Keep this folder when you reset the server. To move a license to another server,",
                "run \"license deactivate\" on this one first. Deleting a plugin's folder here makes",
                "the plugin forget its license on this server, and its activation stays taken until",
                "you free it in Polar's customer portal.", "");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}

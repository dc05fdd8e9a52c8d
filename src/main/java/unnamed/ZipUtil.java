package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and extracts the zip archives that hold a backup.
 */
public class ZipUtil {
    public ZipOutputStream zipOutput;

    /**
     * Adds each file under its own name (no folders) to a new archive at zipPath. When a file can't
     * be added, the archive is removed, so the caller finds no backup rather than a partial one.
     */
    public void compressFiles(String[] paths, String zipPath) {
        try {
            zipOutput = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : paths) {
                File file = new File(path);
                zipOutput.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    new FileStorageHelper().copyStream(in, zipOutput);
                }
                zipOutput.closeEntry();
            }
        } catch (IOException e) {
            Logger.error("compressFiles", zipPath, e);
            closeZipOutput();
            new File(zipPath).delete();
        }
    }

    public void closeZipOutput() {
        try {
            if (zipOutput != null) {
                zipOutput.close();
            }
        } catch (IOException e) {
            Logger.error("closeZipOutput", e.getMessage(), e);
        }
    }

    /**
     * Extracts folder/zipName into folder; false when the archive can't be read or is empty.
     */
    public boolean extractZip(String folder, String zipName) {
        File dir = new File(folder);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    new FileStorageHelper().copyStream(in, os);
                }
                any = true;
            }
            return any;
        } catch (IOException e) {
            Logger.error("extractZip", zipName, e);
            return false;
        }
    }
}

/*
 * Packs a directory tree into a zip archive and unpacks an archive into a directory, so a tree can
 * round-trip through both methods. zipDirectory stores only regular files, under paths relative to
 * the root, which means empty directories are not kept. unzipArchive creates directory entries and
 * the parents of file entries before writing, and it overwrites files that already exist.
 */
package su.veltatec.mis.launcher.update.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    public void zipDirectory(String dir, String zipFile) throws IOException {
        Path root = Paths.get(dir);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
             Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to root and always use '/', whatever the platform
                // separator; for example, root/a/b/c.txt becomes a/b/c.txt on Windows too.
                zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }

    public void unzipArchive(File zip, File dir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives from zipDirectory hold no entries for folders, so the parent folder is
                // created here before the file is opened.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // transferTo stops at the end of the current entry, not at the end of the
                    // archive.
                    zis.transferTo(out);
                }
            }
        }
    }
}

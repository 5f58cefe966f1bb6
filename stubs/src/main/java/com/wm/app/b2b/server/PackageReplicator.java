/* Stand-in for the host's package replicator: writes a package's folder as a zip archive. */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PackageReplicator {
    private PackageReplicator() {
    }

    /**
     * Zips everything under packages/pkgName into zipFile, entry names relative to the package folder
     * (the zip file itself is left out when it lies inside). The last two arguments are not used.
     */
    public static void createPackageZip(String pkgName, File zipFile, Object unused1, Object unused2) throws IOException {
        Path dir = Server.getResources().getPackageDir(pkgName).toPath();
        if (!Files.isDirectory(dir)) throw new FileNotFoundException("no package " + pkgName + " (" + dir + ")");
        Path target = zipFile.getAbsoluteFile().toPath().normalize();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(p -> !p.toAbsolutePath().normalize().equals(target)).sorted().toList();
        }
        try (OutputStream out = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path p : files) {
                if (p.equals(dir)) continue;
                String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
                boolean folder = Files.isDirectory(p);
                ZipEntry e = new ZipEntry(folder ? name + "/" : name);
                e.setTime(Files.getLastModifiedTime(p).toMillis());
                zip.putNextEntry(e);
                if (!folder) Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }
}

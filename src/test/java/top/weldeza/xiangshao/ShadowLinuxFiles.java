package top.weldeza.xiangshao;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Where Robolectric's file calls differ from a device's: lstat of a missing path fails with ENOENT
 * (Robolectric answers mode 0), and rename moves the file (Robolectric does nothing).
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {
    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        if (!new File(path).exists() && !Files.isSymbolicLink(Paths.get(path))) {
            throw new ErrnoException("lstat", OsConstants.ENOENT);
        }
        return super.lstat(path);
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (java.io.IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}

package top.weldeza.xiangshao;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Robolectric's lstat answers mode 0 for a missing path; a device fails with ENOENT, as here. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxLstat extends ShadowLinux {
    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        if (!new File(path).exists() && !Files.isSymbolicLink(Paths.get(path))) {
            throw new ErrnoException("lstat", OsConstants.ENOENT);
        }
        return super.lstat(path);
    }
}

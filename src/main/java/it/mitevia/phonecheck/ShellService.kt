package it.mitevia.phonecheck

import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The UserService that runs privileged commands.
 *
 * Two modes, one per method:
 *  - execToString(cmd): blocks until done, then returns the captured stdout.
 *  - execToFd(cmd, pfd): copies the command's stdout directly to the supplied descriptor and returns
 *      the exit code when the process finishes, without buffering the whole output in memory.
 */
class ShellService : IShellService.Stub() {
    override fun execToString(cmd: String): String {
        val p = ProcessBuilder("sh", "-c", cmd).redirectError(File("/dev/null")).start()
        val buf = ByteArrayOutputStream()
        p.inputStream.use { it.copyTo(buf) }
        // Stdout is drained before waiting and stderr goes to /dev/null, so the child never stalls
        // on a full pipe.
        p.waitFor()
        return buf.toString("UTF-8")
    }

    override fun execToFd(cmd: String, fd: ParcelFileDescriptor): Int {
        val p = ProcessBuilder("sh", "-c", cmd).redirectError(File("/dev/null")).start()
        // Stderr goes to /dev/null, so the child never stalls on it. Closing this stream also closes
        // the descriptor, so the reading side sees end-of-file.
        ParcelFileDescriptor.AutoCloseOutputStream(fd).use { out ->
            p.inputStream.use { it.copyTo(out, 65536) }
        }
        return p.waitFor()
    }

    /**
     * Ends the whole service process instead of returning.
     */
    override fun destroy() { System.exit(0) }
}

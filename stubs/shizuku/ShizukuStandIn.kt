/*
 * Stand-in di Shizuku per i test sotto Robolectric (non è Shizuku): il gestore privilegiato gira
 * nello stesso processo. Installa il pacchetto del manager, consegna il binder all'app attraverso il
 * suo ShizukuProvider come fa Shizuku, risponde alle chiamate dell'API Shizuku che l'app fa e avvia
 * i servizi utente (ShellService) dietro un binder che si comporta come quello di un altro processo.
 */
package stubs.shizuku

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.ShizukuApiConstants

class ShizukuStandIn(private val app: Application) : IShizukuService.Stub() {

    /** La risposta che l'utente darà alla richiesta di permesso. */
    var userAllows = false
    private var granted = false
    private var client: IShizukuApplication? = null
    private val deathRecipients = mutableListOf<IBinder.DeathRecipient>()

    /** Shizuku installato: il pacchetto del manager, con la sua activity di avvio. */
    fun install() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = MANAGER
            applicationInfo = ApplicationInfo().apply { packageName = MANAGER }
        })
        val launcher = ComponentName(MANAGER, "$MANAGER.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Shizuku avviato: manda il binder al provider dell'app, come fa Shizuku all'avvio. */
    fun start() {
        val extras = Bundle().apply { putParcelable(EXTRA_BINDER, BinderContainer(this@ShizukuStandIn)) }
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null, extras)
    }

    /** Shizuku fermato: il suo binder muore. */
    fun stop() = deathRecipients.toList().forEach { it.binderDied() }

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { deathRecipients += recipient }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = deathRecipients.remove(recipient)

    override fun attachApplication(application: IShizukuApplication, args: Bundle) {
        client = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        granted = userAllows
        client!!.dispatchRequestPermissionResult(requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted) })
    }

    /** Crea il servizio utente indicato e ne passa il binder, visto come da un altro processo. */
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        @Suppress("DEPRECATION")
        val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        val service = Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder
        conn.connected(OtherProcessBinder(service))
        return 0
    }

    /** Niente interfaccia locale: ogni chiamata passa da transact, con Parcel veri. */
    private class OtherProcessBinder(private val target: IBinder) : Binder() {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target.transact(code, data, reply, flags)
    }

    override fun getVersion(): Int = throw UnsupportedOperationException()
    override fun getUid(): Int = throw UnsupportedOperationException()
    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = throw UnsupportedOperationException()
    override fun shouldShowRequestPermissionRationale(): Boolean = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()

    companion object {
        const val MANAGER = "moe.shizuku.privileged.api"
        const val EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER"
        const val SHELL_UID = 2000
    }
}

/*
 * Pairs the phone with the server from a scanned QR code or from pasted or typed text. Both paths
 * hand the text to `Prefs.enrollFrom`. On success the activity returns RESULT_OK and closes;
 * otherwise it shows an error toast and stays open.
 */
package it.mitevia.phonecheck

import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import it.mitevia.phonecheck.databinding.ActivityEnrollBinding

class EnrollActivity : AppCompatActivity() {

    private lateinit var b: ActivityEnrollBinding
    private lateinit var prefs: Prefs

    /**
     * Registered as a field because launchers must be registered before the activity starts.
     * `prefs` is already set by the time the callback fires. Null or blank content is ignored
     * without any message.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let { content ->
            if (prefs.enrollFrom(content)) {
                toast("Telefono abbinato")
                setResult(RESULT_OK)
                finish()
            } else {
                toast(getString(R.string.enroll_bad))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEnrollBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)

        b.btnScan.setOnClickListener {
            // The scan accepts QR codes only, with the beep off and the orientation free.
            scan.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.enroll_scan_prompt))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }

        b.btnPaste.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is read, coerced to text. Pasting fills the field but does
            // not enroll; the user still has to press the enroll button.
            val text = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
            if (text.isBlank()) toast(getString(R.string.clipboard_empty)) else b.inputToken.setText(text)
        }

        b.btnEnroll.setOnClickListener {
            val text = b.inputToken.text?.toString().orEmpty()
            // Follows the same success and failure handling as the scan callback.
            if (prefs.enrollFrom(text)) {
                toast("Telefono abbinato")
                setResult(RESULT_OK)
                finish()
            } else {
                toast(getString(R.string.enroll_bad))
            }
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()
}

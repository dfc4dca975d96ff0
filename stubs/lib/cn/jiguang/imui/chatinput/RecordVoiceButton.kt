// Stand-in for jiguang IMUI's record-voice button (RecordVoiceButton of the IMUI library, not
// available here), returned by ChatInputView.getRecordVoiceButton(): hold to record, release to
// send, release outside the button to cancel. It records with android.media.MediaRecorder (AAC in
// MPEG-4) into the file set by setVoiceFilePath for the next recording (set it in onStartRecord;
// default: <cache>/voice/<millis>). When MediaRecorder cannot record (no microphone or permission,
// or under Robolectric), it still leaves an empty file there and reports the time held, in seconds.
package cn.jiguang.imui.chatinput

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.widget.Button
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener
import java.io.File

class RecordVoiceButton internal constructor(context: Context) : Button(context) {

    internal var listener: RecordVoiceListener? = null

    private var voiceFile: File? = null
    private var file: File? = null
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    init {
        text = "按住 说话"
    }

    fun setVoiceFilePath(dir: String, name: String) {
        voiceFile = File(dir, name)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> start()
            MotionEvent.ACTION_UP ->
                stop(event.x >= 0 && event.y >= 0 && event.x <= width && event.y <= height)
            MotionEvent.ACTION_CANCEL -> stop(false)
        }
        return true
    }

    private fun start() {
        listener?.onStartRecord()
        val target = voiceFile ?: File(File(context.cacheDir, "voice"), SystemClock.uptimeMillis().toString())
        file = target
        voiceFile = null
        target.parentFile?.mkdirs()
        startedAt = SystemClock.elapsedRealtime()
        text = "松开 结束"
        val next = MediaRecorder()
        recorder = try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setOutputFile(target.absolutePath)
            next.prepare()
            next.start()
            next
        } catch (e: Exception) {
            Log.w("RecordVoiceButton", "cannot record, leaving an empty file", e)
            next.release()
            null
        }
    }

    private fun stop(send: Boolean) {
        val target = file ?: return
        recorder?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                Log.w("RecordVoiceButton", "recorder stop failed", e)
            }
            it.release()
        }
        recorder = null
        text = "按住 说话"
        if (!target.exists()) target.createNewFile()
        if (send) {
            listener?.onFinishRecord(target, ((SystemClock.elapsedRealtime() - startedAt + 500) / 1000).toInt())
        } else {
            target.delete()
            listener?.onCancelRecord()
        }
        file = null
    }
}

// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.listener.RecordVoiceListener (IMUI library,
// not available here): the events of RecordVoiceButton. onStartRecord comes before recording starts,
// so the listener may still set the file path; onFinishRecord gives the file and the length in
// seconds. This stand-in has no preview step, so onPreviewCancel/onPreviewSend are never called.
package cn.jiguang.imui.chatinput.listener

import java.io.File

interface RecordVoiceListener {
    fun onStartRecord()

    fun onFinishRecord(voiceFile: File, duration: Int)

    fun onCancelRecord()

    fun onPreviewCancel()

    fun onPreviewSend()
}

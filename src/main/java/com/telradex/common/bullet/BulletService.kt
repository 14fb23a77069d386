/*
 * Handles each start request on a dedicated background HandlerThread. onCreate builds the thread
 * and its handler, onStartCommand posts one message carrying the startId, the handler shows a
 * toast and calls stopSelf with that id, and onDestroy quits the looper.
 */
package com.telradex.common.bullet

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.Toast

class BulletService : Service() {
    protected var context: Context = this

    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                Toast.makeText(context.applicationContext, "Bullet service handleMessage", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Thread.currentThread().interrupt()
            }
            // stopSelf(int) stops the service only if this id is the latest start, and it sits
            // outside the try so it runs even if the toast throws.
            stopSelf(msg.arg1)
        }
    }

    override fun onCreate() {
        val thread = HandlerThread(
            "BulletServiceThread",
            Process.THREAD_PRIORITY_BACKGROUND
        )
        thread.start()
        serviceLooper = thread.looper
        serviceHandler = ServiceHandler(serviceLooper!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "Bullet service starting", Toast.LENGTH_SHORT).show()
        val msg = serviceHandler?.obtainMessage()
        msg?.arg1 = startId
        if (msg != null) {
            serviceHandler?.sendMessage(msg)
        }
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    private var serviceHandler: ServiceHandler? = null
    private var serviceLooper: Looper? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Toast.makeText(this, "Bullet service finished", Toast.LENGTH_SHORT).show()
        serviceLooper?.quit()
        super.onDestroy()
    }
}

// Stand-in for Firebase Cloud Messaging's token service, which needs Google's servers and Play
// services: getToken() hands out a completed task with one random token made per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult("stub-fcm-" + UUID.randomUUID())

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

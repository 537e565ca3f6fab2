// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the members that
// MainActivity calls, handed on to the platform's Activity.
package androidx.appcompat.app

import android.app.Activity
import android.view.View

open class AppCompatActivity : Activity() {
    /** Like AppCompatActivity's, declared without the platform's @Nullable: a missing view comes back as null. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T
}

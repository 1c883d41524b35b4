package com.it.squads

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.it.squads.util.AppController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as Android starts it: the package has a signing key, as every installed app has, and the manifest's content
 * providers are made before the app, which Robolectric does only when they are first asked for.
 */
class HostApplication : AppController() {
    override fun onCreate() {
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures = arrayOf(Signature("00"))
        for (provider in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        super.onCreate()
    }
}

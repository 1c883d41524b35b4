/*
 * Gives activities shared helpers for fragment transactions, back stack popping and a single
 * reusable OK dialog. Each transaction helper commits with commitAllowingStateLoss inside a try
 * block that prints and swallows both Exception and Error, so a failed transaction never reaches
 * the caller. Subclasses fill the internal fields and pass fragments to helpers that differ only
 * in add versus replace and whether a back stack entry is recorded.
 */
package com.it.squads

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.it.squads.dialog.DialogOK
import com.it.squads.util.Utilities

open class BaseActivity : AppCompatActivity() {

    internal var bundle: Bundle? = null
    internal var utilities: Utilities? = null
    internal var fragment: Fragment? = null

    /**
     * Keeps the last OK dialog so dialogOK can dismiss a still visible one before showing the
     * next, leaving at most one on screen.
     */
    private var dialogOK: Dialog? = null

    fun log(tag: String, str: String) {
    }

    fun dialogOK(context: Context, title: String, message: String) {
        if (dialogOK != null) {
            if (dialogOK!!.isShowing) {
                dialogOK!!.dismiss()
            }
        }
        dialogOK = DialogOK(context, title, message)
        dialogOK!!.show()
    }

    /**
     * Swaps the container's content with no back stack entry, so Back does not return to the old
     * fragment; commitAllowingStateLoss lets this run after state is saved, at the risk of losing
     * the change on restore.
     */
    fun replaceFragment(containerViewId: Int, fragment: Fragment,
                        fragmentTag: String) {
        try {
            supportFragmentManager
               .beginTransaction()
               .replace(containerViewId, fragment, fragmentTag)
               .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }


    /**
     * Puts the fragment on top of the current one, which stays underneath, and records an entry
     * named by the tag so Back removes only the added one.
     */
    fun addFragmentWithoutRemove(containerViewId: Int, fragment: Fragment,
                                 fragmentTag: String) {
        try {
            supportFragmentManager
               .beginTransaction()
               .add(containerViewId, fragment, fragmentTag)
               .addToBackStack(fragmentTag)
               .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    fun replaceFragmentWithoutBack(containerViewId: Int, fragment: Fragment,
                                   fragmentTag: String) {
        try {
            supportFragmentManager
               .beginTransaction()
               .replace(containerViewId, fragment, fragmentTag)
               .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    fun replaceFragmentWithBack(containerViewId: Int, fragment: Fragment,
                                fragmentTag: String, backStackStateTag: String) {
        try {
            supportFragmentManager
               .beginTransaction()
               .replace(containerViewId, fragment, fragmentTag)
               .addToBackStack(backStackStateTag)
               .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /**
     * Pops the first entry named tagName plus every entry above it, then stops; with entries A, B,
     * C and tag B, both B and C go. No match leaves the stack as it is.
     */
    fun clearBackStack(tagName: String) {
        try {
            val count = supportFragmentManager.backStackEntryCount
            for (i in 0 until count) {
                val entry = supportFragmentManager.getBackStackEntryAt(i)
                if (entry.name == tagName) {
                    supportFragmentManager.popBackStack(entry.id,
                       FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The count is read once; the inclusive pop requested at index 0 already covers the whole
     * stack.
     */
    fun clearBackStack() {
        try {
            val count = supportFragmentManager.backStackEntryCount
            for (i in 0 until count) {
                val entry = supportFragmentManager.getBackStackEntryAt(i)
                supportFragmentManager.popBackStack(entry.id,
                   FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}

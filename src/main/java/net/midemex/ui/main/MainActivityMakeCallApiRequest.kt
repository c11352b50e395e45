/*
 * Behaves as a plain Volley StringRequest built from the given method, URL and listeners, and
 * keeps its other constructor arguments as private fields.
 */
package net.midemex.ui.main

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import kotlin.jvm.internal.Ref

class MainActivityMakeCallApiRequest(private  val activity: MainActivity, private val urlRef: Ref.ObjectRef<String>, private val mainActivity: MainActivity, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener)

/*
 * Callbacks the admin UI invokes. setThreadStatus, reply and closeThread take no thread id, so
 * callers pair them with an earlier openThread. act identifies its target by section and item id.
 */
package com.example.ui.admin

/**
 * Operations the admin sections call, including thread handling and replies
 * for the help inbox.
 */
interface AdminActions {
    fun refresh()
    fun onQueryChange(q: String)
    fun selectSection(section: AdminSection)
    fun act(section: AdminSection, id: String, action: String, done: String)
    fun setChargerStatus(status: String)
    fun openThread(id: String)
    fun closeThread()
    fun setThreadStatus(status: String)
    fun reply(text: String)
    fun consumeToast()
}

/*
 * Shows GroupClass items in a RecyclerView and, on each run of the TimerTask from createTimer,
 * marks reserved classes whose joining window holds the current time as joinable. Items reach the
 * list through add and are dropped by clean. Each Holder gets a callback into updateObject, which
 * swaps a replaced item into the list in place of the old one.
 */
package com.fennotra.news.view.groupclass

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.R
import com.fennotra.news.model.GroupClass

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TimerTask

class GroupClassAdapter(val context: GroupClassActivity) : RecyclerView.Adapter<Holder>() {

    private var classes: MutableList<GroupClass> = mutableListOf()
    /**
     * Set only by createTimer; whoever gets the task decides when and how often it runs.
     */
    private lateinit var timer: TimerTask

    fun createTimer(): TimerTask {
        timer = object : TimerTask() {
            override fun run() = timerTik()
        }
        return timer
    }

    /**
     * Runs on the timer's thread, so only the canJoin flags change here and the redraw is posted
     * to the UI thread.
     */
    fun timerTik() {
        val filtered = classes.filter { it.reserved }.filter { isTime(it) }
        if (filtered.isNotEmpty()) {
            filtered.forEach { it.canJoin = true }
            context.runOnUiThread {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Any parse failure, such as a malformed or missing timestamp, makes the class count as not
     * yet joinable.
     */
    private fun isTime(groupClass: GroupClass) = try {
        val userDate = Date()
        val dateFormat = SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Removing "T" and "Z" turns "2020-01-02T10:00:00Z" into "2020-01-0210:00:00" to fit the
        // pattern. The result is read in UTC.
        val startOfJoiningWindow = dateFormat.parse(groupClass.startOfJoiningWindow.replace("T", "").replace("Z", ""))
        val endOfJoiningWindow = dateFormat.parse(groupClass.endOfJoiningWindow.replace("T", "").replace("Z", ""))
        // Both bounds are strict, so a time exactly on the start or end of the window is outside
        // it.
        userDate.after(startOfJoiningWindow) && userDate.before(endOfJoiningWindow)
    } catch (e: Throwable) {
        false
    }

    override fun getItemCount() = classes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.group_class_card, parent, false)) { from, to -> updateObject(from, to) }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(classes[position])

    fun add(classes: List<GroupClass>) {
        this.classes.addAll(classes)
        notifyDataSetChanged()
    }

    fun clean() {
        this.classes = mutableListOf()
        notifyDataSetChanged()
    }

    fun isEmpty() = classes.isEmpty()

    /**
     * Called by a Holder; indexOf goes by equals, and an item no longer in the list, for example
     * after clean, is ignored.
     */
    private fun updateObject(from: GroupClass, to: GroupClass) {
        val index = classes.indexOf(from)
        if (index != -1) {
            classes[index] = to
        }
    }

}

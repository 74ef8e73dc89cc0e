/*
 * Shows one group class in a RecyclerView row and runs the row's button through the reserve,
 * cancel and join flows. bind fills in the image and texts, then updateButton picks the button's
 * state from reserved, canJoin and availableReservations. Reserve and cancel requests go through
 * execute. On success, execute passes the bound and returned GroupClass to onUpdate and redraws
 * the button from the returned one. A first booking shows a disclaimer dialog and then a terms
 * dialog, and it only reserves after setUserReadTerms succeeds.
 */
package com.fennotra.news.view.groupclass

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.underline
import com.fennotra.news.model.GroupClass
import com.fennotra.news.model.UserProgress

import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textView

import retrofit2.Call

/**
 * onUpdate receives the item as it was bound and the copy the server returned after a reserve or
 * cancel succeeds.
 */
class Holder(itemView: View, val onUpdate: (GroupClass, GroupClass) -> Unit) : RecyclerView.ViewHolder(itemView) {
    private val background: ImageView = itemView.findViewById(R.id.background)
    val topic: TextView = itemView.findViewById(R.id.topic)
    val teacher: TextView = itemView.findViewById(R.id.teacher)
    val date: TextView = itemView.findViewById(R.id.date)
    val time: TextView = itemView.findViewById(R.id.time)
    val description: TextView = itemView.findViewById(R.id.description)
    val descriptionLesson: TextView = itemView.findViewById(R.id.description_lesson)
    val button: Button = itemView.findViewById(R.id.button)
    val reservedFrame: View = itemView.findViewById(R.id.reserved_frame)
    val context: Context = itemView.context

    fun bind(groupClass: GroupClass) {
        ImageInteractor.setImage(groupClass.supplement.photo_url, background)
        topic.text = groupClass.title
        // The safe call makes a null tutor and a null or empty name both hide the row, so the
        // tutor!! below only runs when a name exists.
        if (groupClass.tutor?.name.isNullOrEmpty()) {
            teacher.visibility = View.GONE
        } else {
            teacher.visibility = View.VISIBLE
            teacher.text = context.resources.getString(R.string.with_tutor, groupClass.tutor!!.name)
        }
        date.text = groupClass.date
        time.text = groupClass.time
        // Both description views are shown or hidden together, based only on the supplement title.
        if (groupClass.supplement.title.isNullOrEmpty()) {
            description.visibility = View.GONE
            descriptionLesson.visibility = View.GONE
        } else {
            description.visibility = View.VISIBLE
            descriptionLesson.visibility = View.VISIBLE
            description.text = groupClass.supplement.title?.underline()
        }
        // The listener is attached even when the view is hidden. The link is the app scheme
        // resource, then "://", then the host resource, then activityUrl.
        description.onClick {
            val appHost = context.getString(R.string.appScheme) + "://" + context.getString(R.string.appHost)
            itemView.context.browse(appHost + groupClass.supplement.activityUrl, false)
        }

        updateButton(groupClass)
    }

    /**
     * reserved is checked first, so a reserved class shows cancel or join even when
     * availableReservations is 0. Every branch replaces the click listener, so a reused holder
     * never keeps the previous item's action.
     */
    private fun updateButton(groupClass: GroupClass) = when {
        groupClass.reserved -> {
            when (groupClass.canJoin) {
                false -> {
                    reservedFrame.visibility = View.VISIBLE
                    button.setBackgroundColorResource(R.color.secondary)
                    button.text = context.getString(R.string.cancel)
                    // Cancel goes through execute, so the returned class redraws the button and
                    // reaches onUpdate.
                    button.onClick { execute(Interactors.client.cancelGroupClass(groupClass.id), groupClass) }
                }

                true -> {
                    reservedFrame.visibility = View.GONE
                    button.setBackgroundColorResource(R.color.tertiary)
                    button.text = context.getString(R.string.join)
                    // A successful join opens the returned URL in the browser without calling
                    // onUpdate, and a failure shows its message as a toast.
                    button.onClick { context.executeRequest(Interactors.client.joinGroupClass(groupClass.id), { context.browse(it!!.url, false) }, onError = {
                        val toast = Toast.makeText(context, it!!.message, Toast.LENGTH_SHORT)
                        toast.show()
                    }) }
                }
            }
        }
        groupClass.availableReservations == 0 -> {
            reservedFrame.visibility = View.GONE
            button.setBackgroundColorResource(R.color.voxy_gray)
            button.text = context.getString(R.string.class_full)
            // The empty listener replaces any earlier one, so a full class does nothing when
            // tapped.
            button.onClick {  }
        }
        else -> {
            reservedFrame.visibility = View.GONE
            button.setBackgroundColorResource(R.color.primary)
            button.text = context.getString(R.string.reserve)
            button.onClick { onReserveClick(groupClass) }
        }
    }

    // The first booking has to go through the disclaimer and terms dialogs.
    private fun onReserveClick(groupClass: GroupClass) {
        // Users already marked in the cache skip both dialogs and reserve directly.
        if (Interactors.cacheManager.isBookingFirstTime()) {
            context.alert(context.getString(R.string.disclamer)) {
                ctx.setTheme(R.style.AlertDialogTheme)
                titleResource = R.string.disclaimer
                positiveButton(android.R.string.yes) {
                    onDisclamerYesClicked(groupClass)
                }
                // Choosing No only closes the dialog, and no request is sent.
                negativeButton(android.R.string.no) {
                }
            }.show()
        } else {
            val call = Interactors.client.reserveGroupClass(groupClass.id)
            execute(call, groupClass)
        }
    }

    private fun onDisclamerYesClicked(groupClass: GroupClass) {
        context.alert(R.string.read_terms) {
            customView {
                textView {
                    setPadding(40, 40, 40, 40)
                    gravity = Gravity.CENTER_HORIZONTAL
                    textSize = 20.0.toFloat()
                    text = ctx.getString(R.string.terms_of_use).underline()
                    // The terms_of_use string is used both as the underlined text shown and as the
                    // address opened.
                    onClick { context.browse(ctx.getString(R.string.terms_of_use), false) }
                }
            }
            ctx.setTheme(R.style.AlertDialogTheme)
            positiveButton(android.R.string.yes) {
                onTermsYesClicked(groupClass)
            }

        }.show()
    }

    private fun onTermsYesClicked(groupClass: GroupClass) {
        // No onError is passed here, so if the terms request fails, the first-booking flag stays
        // unset and both dialogs appear again on the next reserve.
        context.executeRequest(
                Interactors.client.setUserReadTerms(UserProgress(true)),
                {
                    // The flag is set before the reservation is sent, so a failed reservation
                    // still skips the dialogs next time.
                    Interactors.cacheManager.setFirstBooking()
                    val call = Interactors.client.reserveGroupClass(groupClass.id)
                    execute(call, groupClass)
                }
        )
    }

    /**
     * A null call does nothing, and the button keeps its current state.
     */
    private fun execute(call: Call<GroupClass>?, groupClass: GroupClass) {

        call?.let {
            context.executeRequest(
                call,
                {
                    // Only the button is redrawn from the returned class; the other fields are
                    // updated by whatever onUpdate does with the new item.
                    onUpdate(groupClass, it!!)
                    updateButton(it!!)
                },
                onError = {
                   val toast = Toast.makeText(context, it!!.message, Toast.LENGTH_SHORT)
                    toast.show()
                }

            )
        }
    }
}

/*
 * Shows a chat conversation as a list of cards, one per ChatModel. Each card is 80% of the screen
 * width. Messages with cdStatus 17 are drawn in the primary colour, shifted right by 10% of the
 * width and labelled with their sender's name. All other messages are grey, not shifted and
 * labelled with the "you" string. updateData appends to the same list object given to the
 * constructor, so the caller's list grows as well.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.midemex.R
import net.midemex.model.ChatModel
import net.midemex.util.Utils

class ChatListAdapter(val chatList: ArrayList<ChatModel>, private val activity: Activity) : RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(layout.context).inflate(R.layout.fragment_chat_item, layout, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    /**
     * For example, on a screen 1080 px wide a card is 864 px wide, and a status-17 card starts 108
     * px in.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemWidth = Utils.getScreenWidth(activity)
        // Edits the card's existing layout params in place, then sets them back after the width is
        // set.
        val params = holder.cardChat.layoutParams as RecyclerView.LayoutParams

        var cardColor = ContextCompat.getColor(this.activity, R.color.quantum_grey300)
        var textColor = ContextCompat.getColor(this.activity, R.color.Black)

        if (chatList[position].cdStatus == 17) {
            params.marginStart = (itemWidth * 0.1).toInt()

            cardColor = ContextCompat.getColor(this.activity, R.color.colorPrimary)
            textColor = ContextCompat.getColor(this.activity, R.color.textPrimaryColor)
        } else {
            // Resets the margin because a recycled card may still carry the indent from a
            // status-17 message.
            params.marginStart = 0
        }

        holder.cardChat.setCardBackgroundColor(cardColor)

        holder.textSender.setTextColor(textColor)
        holder.textMessage.setTextColor(textColor)
        holder.textHour.setTextColor(textColor)


        params.width = (itemWidth * .8).toInt()
        holder.cardChat.layoutParams = params

        // The sender label depends on the same status check as the colours, so name and styling
        // always match.
        holder.textSender.text = if (chatList[position].cdStatus == 17) chatList[position].dsUsuario else activity.resources.getString(R.string.you)
        holder.textMessage.text = chatList[position].dsMsg
        holder.textHour.text = chatList[position].hrMsg
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textSender: TextView = itemView.findViewById(R.id.textSender)
        val textMessage: TextView = itemView.findViewById(R.id.textMessage)
        val textHour: TextView = itemView.findViewById(R.id.textHour)
        val cardChat: CardView = itemView.findViewById(R.id.cardChat)
    }

    /**
     * Adds a message to the list
     * @param data Message to add
     */
    fun updateData(data: ChatModel) {
        chatList.add(data)
        // Rebinds every row, not only the new one.
        notifyDataSetChanged()
    }
}

/*
 * Lists messages in a RecyclerView, each row showing a title and a body that arrives as
 * URL-encoded HTML. Binding decodes the body, parses it with Jsoup and rebuilds the row's HTML
 * container from its paragraphs and images, loading each image with Glide. Each holder keeps its
 * own expanded and seen flags. A tap on the "view more" text or anywhere on the row toggles the
 * container between a fixed 250-pixel height and full height. updateData swaps the list contents
 * and redraws every row.
 */
package net.midemex.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.net.URLDecoder

import net.midemex.R
import net.midemex.model.MessageModel

import org.jsoup.Jsoup

class MessagesAdapter(private val messagesList: MutableList<MessageModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class MessagesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageTitle: TextView = itemView.findViewById(R.id.textMessageTitle)
        val textMessage: TextView = itemView.findViewById(R.id.textMessage)
        val textViewMore: TextView = itemView.findViewById(R.id.textViewMore)
        val htmlContainer: LinearLayout = itemView.findViewById(R.id.messageHtmlContainer)
        val layoutMessageContainer: LinearLayout =
                itemView.findViewById(R.id.layoutMessageContainer)

        /**
         * True while the HTML container is at full height; it flips after every toggle click.
         */
        var expanded = false

        /**
         * Set when the message is expanded; no code here sets it back to false.
         */
        var seen = false

        fun bind(messageModel: MessageModel) {
            messageTitle.text = messageModel.dsTitulo
            // The raw body is kept in textMessage but hidden; the rendered container is what the
            // user sees.
            textMessage.visibility = View.GONE
            textMessage.text = messageModel.dsMensagem
            renderMessage(messageModel.dsMensagem, messageTitle.context, htmlContainer)
        }

        // Turns the URL-encoded HTML's <p> and <img> elements into views inside the container.
        private fun renderMessage(html: String, context: Context, container: LinearLayout) {
            val decodedString = URLDecoder.decode(html, "UTF-8")

            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.bottomMargin = 10

            // Holders are recycled, so the previous message's views are removed before rendering;
            // otherwise they would pile up.
            container.removeAllViews()

            val document = Jsoup.parse(decodedString)
            // select("*") yields the body and all its descendants in document order, so nested
            // elements are visited too. Only p and img produce views, and every other tag is
            // skipped.
            val elements = document.body().select("*")
            for (e in elements) {
                if (e.tagName() == "p") {
                    val textView = TextView(context)
                    // text() gives the paragraph's combined text with its tags stripped.
                    textView.text = e.text()
                    textView.textSize = 16f
                    textView.setTextColor(Color.parseColor("#737373"))
                    textView.layoutParams = params
                    container.addView(textView)
                } else if (e.tagName() == "img") {
                    val src: String = e.attr("src")
                    val imageView = ImageView(context)
                    // The placeholder shows until Glide finishes loading src and replaces it.
                    imageView.setImageDrawable(
                            AppCompatResources.getDrawable(
                                    context,
                                    R.drawable.placeholder_image
                            )
                    )
                    imageView.layoutParams = params
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                    Glide
                            .with(context)
                            .load(src)
                            .into(imageView)

                    container.addView(imageView)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_messages_list_item, parent, false)
        return MessagesViewHolder(view)
    }

    override fun getItemCount(): Int = messagesList.size

    /**
     * Replaces the contents of the list passed to the constructor and rebinds every row.
     */
    fun updateData(newMessages: ArrayList<MessageModel>) {
        messagesList.clear()
        messagesList.addAll(newMessages)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MessagesViewHolder) {
            holder.bind(messagesList[position])
            holder.textViewMore.setOnClickListener {
                // The collapsed height is 250 pixels, because LayoutParams sizes are in pixels.
                var params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        250
                )
                // When expanded is false, a click sets seen, shows view_less, whitens the
                // background and applies WRAP_CONTENT, and expanded then becomes true. The next
                // click shows view_more and returns the container to 250 pixels.
                if (holder.expanded) {
                    holder.textViewMore.setText(R.string.view_more)
                } else {
                    holder.seen = true

                    holder.textViewMore.setText(R.string.view_less)
                    holder.layoutMessageContainer.setBackgroundColor(Color.parseColor("#ffffff"))

                    params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                holder.htmlContainer.layoutParams = params
                holder.expanded = !holder.expanded
            }
            holder.layoutMessageContainer.setOnClickListener {
                // Sends a row tap through the same toggle as the "view more" text.
                holder.textViewMore.callOnClick()
            }
        }
    }
}

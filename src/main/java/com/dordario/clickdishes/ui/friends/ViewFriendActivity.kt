/*
 * Shows one friend's name, picture and tags, and lets the user add or remove tags. The friend
 * arrives as the serializable extra "EXTRA_FRIEND" and is saved under the same key. Tags live in a
 * single comma-separated string on the Friend. Adding or removing a tag rebuilds that string,
 * replaces mFriend with a copy holding it, and sends the whole string through
 * FriendService.tagFriend. The views in tag_list change at the same time, and a failed request
 * only shows a toast.
 */
package com.dordario.clickdishes.ui.friends

import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import app.constants.Timeouts
import app.util.SmartBrandedToast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.TagFriendRequest
import com.dordario.clickdishes.network.service.FriendService
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.clickdishescn.clickdishes.R
import com.veinhorn.tagview.TagView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_view_friend.*

class ViewFriendActivity : BaseActivity() {
  private lateinit var mFriend: Friend

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Saved state takes priority over the intent, so tags changed in this session, which exist
    // only in mFriend, are not replaced by the original extra.
    if (savedInstanceState != null) {
      mFriend = savedInstanceState.getSerializable("EXTRA_FRIEND") as Friend
    } else {
      mFriend = intent.getSerializableExtra("EXTRA_FRIEND") as Friend
    }

    setContentView(R.layout.activity_view_friend)

    setHomeActionBar(mFriend.displayName, R.drawable.ic_back_black)

    add_tag.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        showTagFriendDialog()
      }

    })

    displayFriend()
  }

  private fun displayFriend() {
    name.text = mFriend.displayName

    // The picture is loaded only for a non-blank URL. While it loads, the ic_user placeholder is
    // shown, and the result is cropped to a circle.
    if (mFriend.displayPictureSet != null && !mFriend.displayPictureSet!!.optimizedSizeUrl.isBlank()) {
      Glide.with(this)
        .load(mFriend.displayPictureSet!!.optimizedSizeUrl)
        .apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_user).circleCrop())
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(image)
    }

    displayTags(mFriend.tags)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putSerializable("EXTRA_FRIEND", mFriend)

    super.onSaveInstanceState(outState)
  }
  private fun showTagFriendDialog() {

    // isDestroyed exists only from API 17, so older devices check just isFinishing; this keeps the
    // dialog from being shown on an activity that is going away.
    if (!isFinishing &&

      (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {

      val alert = AlertDialog.Builder(this)

      alert.setTitle(R.string.add_tag)

      val input = EditText(this)

      input.inputType = InputType.TYPE_CLASS_TEXT

      alert.setView(input)

      // Input is lowercased before any check, so "Spicy" is stored as "spicy" and counts as a
      // duplicate of an existing "spicy".
      alert.setPositiveButton(getString(R.string.save)) { dialog, _ ->

        val tag = input.text.toString().toLowerCase()

        // A blank tag closes the dialog like a duplicate, so no empty entry is stored or sent.
        if (tag.isBlank()) {
          dialog.dismiss()
          return@setPositiveButton
        }

        // addTagToFriend throws before changing anything when the tag is already present, so on a
        // duplicate no view is added and nothing is sent.
        try {
          addTagToFriend(tag)
        } catch (e: DuplicateTagException) {
          dialog.dismiss()
          return@setPositiveButton
        }

        addTagView(tag)

        dialog.dismiss()
      }

      alert.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->

        dialog.cancel()
      }

      alert.show()

    }


  }
  private fun displayTags(tags: String?) {
    // Display Tag views

    val tagList = if (!tags.isNullOrBlank()) {
      // For "a,b" this yields ["a","b"], one view per entry; the pieces are not trimmed.
      tags.split(',')
    } else {
      listOf()
    }

    // Clearing first means a repeated call does not duplicate the views.
    clearTagViews()

    for (tag in tagList) {

      addTagView(tag)
    }
  }

  private fun addTagToFriend(tag: String) {
    val tagsRaw = mFriend.tags ?: ""

    val tags = if (!tagsRaw.isBlank()) {

      // The list is wrapped in a mutable ArrayList so the new tag can be appended; "a,b" plus "c"
      // is joined back to "a,b,c".
      ArrayList(tagsRaw.split(','))
    } else {

      ArrayList<String>()
    }

    if (tags.contains(tag)) {

      throw DuplicateTagException(getString(R.string.cannot_add_duplicate_tag_with_value, tag))
    }

    tags.add(tag)

    val tagsNew = TextUtils.join(",", tags)

    // mFriend is replaced before the request, so the next add or remove and onSaveInstanceState
    // already see the new string, whatever the server answers.
    mFriend = mFriend.copy(tags = tagsNew)

    // The request runs on the io scheduler and results arrive on the main thread, where the
    // failure toast is shown.
    FriendService.Factory.create()
      .tagFriend(mFriend.customerId, TagFriendRequest(mFriend.customerFriendId, tagsNew))
      .timeout(10, Timeouts.timeUnit)
      .subscribeOn(
        Schedulers
          .io()
      )
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : NetworkObserver<Any?>(false, null, null, false) {
        override fun onFailure() {
          super.onFailure()

          SmartBrandedToast.showBrandedToast(
            this@ViewFriendActivity,
            getString(
              R.string.failure_add_tag, tag
            )
          )
        }
      })
  }

  private fun removeTagFromFriend(tag: String) {
    val tagsRaw = mFriend.tags ?: ""

    val tags = if (!tagsRaw.isBlank()) {

      ArrayList(tagsRaw.split(','))
    } else {

      ArrayList<String>()
    }

    // remove returns true while it finds a match, so the empty loop strips every copy: "a,b,a"
    // minus "a" leaves "b".
    while (tags.remove(tag)) {
    } // Remove all occurrences of tag

    val tagsNew = TextUtils.join(",", tags)

    mFriend = mFriend.copy(tags = tagsNew)

    FriendService.Factory.create()
      .tagFriend(mFriend.customerId, TagFriendRequest(mFriend.customerFriendId, tagsNew))
      .timeout(10, Timeouts.timeUnit)
      .subscribeOn(
        Schedulers
          .io()
      )
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : NetworkObserver<Any?>(false, null, null, false) {
        override fun onFailure() {
          super.onFailure()

          SmartBrandedToast.showBrandedToast(
            this@ViewFriendActivity, getString(R.string.failure_remove_tag, tag)
          )
        }
      })
  }

  private fun addTagView(tag: String) {
    val tagView = LayoutInflater.from(this)
      .inflate(R.layout.item_tag, null) as TagView

    tagView.text = tag

    val layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    )

    layoutParams.setMargins(10, 10, 10, 10)

    tagView.layoutParams = layoutParams

    // Tapping a tag removes it from the friend and from the list
    tagView.setOnClickListener {
      removeTagFromFriend(tagView.text.toString())
      removeTagView(tagView)
    }

    tag_list.addView(tagView)

  }

  private fun clearTagViews() {
    tag_list.removeAllViews()
  }

  private fun removeTagView(view: TagView) {
    tag_list.removeView(view)
  }

  companion object {
    /**
     * Carries a duplicate from addTagToFriend to the dialog's save handler, which catches it and
     * only closes the dialog.
     */
    private class DuplicateTagException(message: String) : Exception(message)
  }
}

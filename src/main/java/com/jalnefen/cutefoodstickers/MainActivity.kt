/*
 * Shows a grid of animated food stickers and, when one is tapped, copies its raw GIF resource into
 * a public Pictures subfolder, then either offers it through a share chooser or returns it to the
 * calling activity. A tap stores the sticker id in mCurrentSticker and checks write-storage
 * permission; if permission is missing, onRequestPermissionsResult picks up the stored id and
 * calls sendSticker. The id is saved in and restored from the instance-state bundle, so a
 * recreated activity can still finish a pending request. The number of grid columns depends on the
 * screen's orientation.
 */
package com.jalnefen.cutefoodstickers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Environment.DIRECTORY_PICTURES
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.sticker_item.view.*
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val WRITE_STORAGE_CALLBACK = 0
    /**
     * A value of -1 means no sticker has been chosen yet. It is set before the permission check so
     * the permission callback knows which sticker to send.
     */
    private var mCurrentSticker = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Falls back to -1 when there is no saved bundle on first launch.
        mCurrentSticker = savedInstanceState?.getInt("currentSticker", -1) ?: -1

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        MobileAds.initialize(this, getString(R.string.app_ads_key))
        adView.loadAd(AdRequest.Builder().build())

        recyclerView.layoutManager = GridLayoutManager(this, getColumnsCount())
        // The listener receives the drawable resource id of the tapped sticker, not its grid
        // position.
        recyclerView.adapter = StickerAdapter(generateStickers()) {
            mCurrentSticker = it
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_STORAGE_CALLBACK)
            } else {
                sendSticker(mCurrentSticker)
            }
        }
    }

    fun sendSticker(resId: Int) {
        // getResourceName returns "package:type/entry". For example, "com.x:drawable/apple"
        // becomes "com.x/drawable/apple", so the last split segment, "apple", is the bare entry
        // name.
        val resourcePath = this.resources.getResourceName(resId).replace(":", "/")
        val pathSplit = resourcePath.split("/")
        // The entry name serves as both the analytics event name and the base of the output file
        // name.
        mFirebaseAnalytics.logEvent(pathSplit.get(pathSplit.size-1), Bundle())

        val pictureStorage = Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES)
        val stickerFolder = File(pictureStorage, "cuteFood")
        if (!stickerFolder.exists()) {
            stickerFolder.mkdirs()
        }
        // Reusing the entry name means each sticker always maps to the same file, for example
        // cuteFood/apple.gif.
        val file = File(stickerFolder, pathSplit.get(pathSplit.size-1) + ".gif")
        // A file left from an earlier send is deleted and recreated before its bytes are written
        // again.
        if (file.exists()) {
            file.delete()
            file.createNewFile()
        }
        // On a failed copy nothing is shared or returned, and the activity stays open.
        if (!saveGIF(file.absolutePath, resId)) return

        val uri = Uri.fromFile(file)
        if( intent.action == Intent.ACTION_MAIN ) { // launched as an app: share the sticker
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/gif"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_text)))
        } else { // started by another app: return the sticker as result
            val i = Intent()
            i.data = uri
            setResult(Activity.RESULT_OK, i)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentSticker", mCurrentSticker)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == WRITE_STORAGE_CALLBACK) {
            // An empty grantResults array is treated as a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSticker(mCurrentSticker)
            } else {
                Toast.makeText(this, getString(R.string.permission_text), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The order of this list sets the order of the grid cells.
     */
    fun generateStickers(): MutableList<Int> {
        val stickers = mutableListOf<Int>()
        stickers.add(R.drawable.apple)
        stickers.add(R.drawable.avocado)
        stickers.add(R.drawable.brokkoli)
        stickers.add(R.drawable.cherries)
        stickers.add(R.drawable.coffee)
        stickers.add(R.drawable.donut)
        stickers.add(R.drawable.egg_and_sausages)
        stickers.add(R.drawable.hamburger)
        stickers.add(R.drawable.hotdog)
        stickers.add(R.drawable.icecream)
        stickers.add(R.drawable.latte)
        stickers.add(R.drawable.mustard)
        stickers.add(R.drawable.pizza)
        stickers.add(R.drawable.potato)
        stickers.add(R.drawable.sausages)
        stickers.add(R.drawable.sushi)
        stickers.add(R.drawable.toast)
        stickers.add(R.drawable.tomato)
        return stickers
    }

    /**
     * Width greater than height counts as landscape. For example, a 1920x1080 display gives 6
     * columns and 1080x1920 gives 3. The value is read only in onCreate.
     */
    fun getColumnsCount(): Int {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return if (size.x > size.y)
            6
        else
            3
    }

    /**
     * Reads the whole resource one byte at a time into memory, then writes it to the file in a
     * single call. Any exception is printed and turns into a false return.
     */
    private fun saveGIF(filename: String, resource: Int): Boolean {
        try {
            val file = File(filename)
            val inputStream = resources.openRawResource(resource)
            val bis = BufferedInputStream(inputStream)
            val baos = ByteArrayOutputStream()
            var current = bis.read()
            while (current != -1) {
                baos.write(current)
                current = bis.read()
            }
            val fos = FileOutputStream(file)
            fos.write(baos.toByteArray())
            fos.flush()
            fos.close()
            inputStream.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Holds drawable resource ids and passes the id of a clicked cell to listener.
     */
    class StickerAdapter(var stickers: MutableList<Int>,
                         var listener: (Int)->Unit) : RecyclerView.Adapter<StickerAdapter.StickerHolder>() {

        override fun onBindViewHolder(holder: StickerHolder, position: Int) {
            // Glide loads the drawable by its resource id into the cell's image view.
            Glide.with(holder.itemView.stickerImage).load(stickers.get(position)).into(holder.itemView.stickerImage)
            // The click listener is replaced on every bind and captures that bind's position.
            holder.itemView.setOnClickListener({
                listener(stickers.get(position))
            })
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StickerHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.sticker_item, viewGroup, false)
            return StickerHolder(v)
        }

        override fun getItemCount(): Int {
            return stickers.size
        }

        /**
         * The holder adds no fields; views are reached through synthetic properties on itemView.
         */
        class StickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}

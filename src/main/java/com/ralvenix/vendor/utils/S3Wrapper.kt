package com.ralvenix.vendor.utils

import android.content.Context
import android.os.Environment
import com.ralvenix.vendor.constants.AppConstant
import org.apache.http.client.methods.HttpPut
import org.apache.http.entity.FileEntity
import org.apache.http.impl.client.DefaultHttpClient
import java.io.File

/**
 * Uploads the photos the screens captured into external storage "ralvenix/" to the image store,
 * under the folder each kind of document is read back from. Runs on the caller's thread.
 */
class S3Wrapper {

    fun sendVendorPhotoToS3(mediaList: Map<String, String>, context: Context): Boolean {
        return mediaList.values.all { upload("vendor/", it) }
    }

    fun sendDriverPhotoToS3(mediaList: Map<String, String>, context: Context): Boolean {
        return mediaList.values.all { upload("driver/", it) }
    }

    fun sendRCCabsPhotoToS3(fileName: String, context: Context): Boolean {
        return upload("cab/", fileName)
    }

    /**
     * PUTs one file to imgUrl + folder + its name; true on a 2xx answer, false on any failure.
     */
    private fun upload(folder: String, fileName: String): Boolean {
        return try {
            val file = File(Environment.getExternalStorageDirectory().absolutePath + "/ralvenix", fileName)
            val put = HttpPut(AppConstant.imgUrl + folder + fileName)
            put.entity = FileEntity(file, "image/jpeg")
            val status = DefaultHttpClient().execute(put).statusLine.statusCode
            status in 200..299
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

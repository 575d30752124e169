/*
 * Turns the photo, avatar, previews and regions of one capture into the bytes of a capture
 * request. encode fills the top-level fields, imageInfo builds the photo description, and step and
 * frameRegion build the repeated entries. Every image goes through jpeg, which decodes it and
 * compresses it again. The random session id is made once per encoder and written into each
 * request it encodes.
 */
package app.capture

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.google.protobuf.ByteString
import net.talriria.face.iad.capture.internal.SubjectType
import net.talriria.renbedex.iad.PayloadSize
import net.talriria.face.iad.capture.internal.b0_2
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Encodes the images of a capture into one capture request ([CaptureRequest] bytes), each image
 * compressed at the JPEG quality of the options' level. The vendor's native encoder, which also
 * signs the request, is not part of this program; this builds the same request, unsigned.
 */
internal class NativeEncoder(private val context: Context) {

    private val sessionId = UUID.randomUUID().toString()

    fun encode(
        photo: EncoderImage,
        avatar: EncoderImage,
        region: List<EncoderImage>?,
        preview: List<EncoderImage>,
        options: IadOptions,
        photoTimestamp: Long,
    ): ByteArray {
        // Read once and passed to each jpeg call, so the photo, avatar, steps and regions share
        // one quality.
        val quality = options.level.jpegQuality
        val request = CaptureRequest.newBuilder()
        request.setPhotoType()
        request.setImage(jpeg(photo, quality))
        request.setPayload(jpeg(avatar, quality))
        request.setTimestamp(photoTimestamp)
        request.setSessionId(sessionId)
        // The flag is true whenever a region list is given, even an empty one; only null leaves it
        // false.
        request.setCapabilities(CapabilitiesBuilder().setFlag(region != null).build() as Capabilities)
        request.setCameraInfo(
            TypeQuality.newBuilder()
                .setType(SubjectType.Face.number)
                .setQuality(options.level.jpegQuality)
                .build()
        )
        request.setImageInfo(imageInfo(photo, region, preview, options))
        // Labels follow the preview order: three previews become preview0, preview1 and preview2.
        request.addAllSteps(ArrayList(preview.mapIndexed { index, image -> step(image, "preview$index", quality) }))
        // A null region list adds no frames, just as an empty one does; the two differ only in the
        // capability flag and FLAG_REGIONS.
        request.addAllFrames(ArrayList(region.orEmpty().map { frameRegion(it, quality) }))
        request.setAndroidPlatform()
        return (request.build() as CaptureRequest).toByteArray()
    }

    private fun imageInfo(photo: EncoderImage, region: List<EncoderImage>?, preview: List<EncoderImage>, options: IadOptions): ImageInfo {
        val orientation = OrientationBuilder()
        // Read when encode runs. Any value other than portrait, including landscape and undefined,
        // clears the orientation.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation.setOrientationPortrait()
        } else {
            orientation.clearOrientation()
        }
        // Picks the image with the most pixels among the previews and the photo. For example, a
        // 480x640 preview (307200) beats a 240x320 photo (76800). On a tie, the earlier image in
        // the list wins.
        val largest = (preview + photo).maxByOrNull { it.size.width * it.size.height } ?: photo
        val info = ImageInfo.newBuilder()
            .setCode(0)
            .setSettings(DeviceInfo.newBuilder().setPlatformAndroid().setVersion(Build.VERSION.RELEASE).build() as DeviceInfo)
            .setDetails(
                IadCaptureResultBuilder()
                    .setPhotoTimestamp(photo.imageInfo.timing.timestamp())
                    .setPreviewCount(preview.size)
                    .setRegionCount(region?.size ?: 0)
                    .build()
            )
            .setLimits(OrderActivityHolderBuilder().setMaxWidth(largest.size.width).setMaxHeight(largest.size.height).build())
            .setFlags(if (region != null) FLAG_REGIONS else 0)
            .setOptions(
                OptionsBuilder()
                    .setSmall(options.payloadSize == PayloadSize.Small)
                    .setJpegQuality(options.level.jpegQuality)
                    .build()
            )
        info.setPlacement(orientation)
        return info.build()
    }

    private fun step(image: EncoderImage, label: String, quality: Int): Payload {
        val step = Payload.newBuilder()
        step.setType()
        step.setImage(jpeg(image, quality))
        step.setLabel(label)
        return step.build() as Payload
    }

    private fun frameRegion(image: EncoderImage, quality: Int): AccountRelatedData {
        val size = Size2.newBuilder().setWidth(image.size.width).setHeight(image.size.height).build()
        return AccountRelatedData.create().also {
            AccountRelatedData.setImage(it, jpeg(image, quality))
            AccountRelatedData.setTimestamp(it, image.imageInfo.timing.timestamp())
            AccountRelatedData.setSize(it, size)
        }
    }

    /** The image as a JPEG at [quality]. */
    private fun jpeg(image: EncoderImage, quality: Int): ByteString {
        val source = image.jpeg()
        // BitmapFactory gives null for bytes it cannot decode. Throwing b0_2 there makes one bad
        // image end the whole encode.
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: throw b0_2()
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Frees the pixels once the compressed bytes are in the stream.
        bitmap.recycle()
        return ByteString.copyFrom(out.toByteArray())
    }

    private companion object {
        /**
         * Bit set in the photo description's flags whenever a region list was given.
         */
        const val FLAG_REGIONS = 1
    }
}

/*
 * Mirrors a video file horizontally in place. The constructor does all the work synchronously. It
 * decodes the source frame by frame, flips each image left to right with OpenCV and encodes the
 * result into a temporary tmp.mp4 at the external storage root. It then copies that file back over
 * the source and deletes it. The progress dialog is updated as a percentage of frames processed.
 */
package com.bratevio.airview;

import android.app.ProgressDialog;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.util.Log;

import com.bratevio.airview.util.BrateVioAndroidHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class MediaExtractorMirror {

    final String TAG = "MediaExtractorMirror";

    private final int FRAME_SIZE_H = 220;
    private final int FRAME_SIZE_W = 200;


    public MediaExtractorMirror(String video_src, ProgressDialog progressDialog) throws Exception {

        File newfile_src = new File(video_src);

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String videoName = "tmp.mp4";
        File newfile_dest = new File(root + File.separator + videoName);


        // The profile sets the output frame width, height, frame rate and bitrate, so the output
        // size follows the device profile rather than the grabber's 200x220 image size.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(BrateVioAndroidHelper.getAvailableCamProfile(false));

        FFmpegFrameGrabber grabber;
        grabber = new FFmpegFrameGrabber(newfile_src);
        grabber.setImageWidth(FRAME_SIZE_W);
        grabber.setImageHeight(FRAME_SIZE_H);
        grabber.setDeinterlace(false);

        //H.264/AVC/MPEG-4 AVC/MPEG-4 part 10/ MPEG-4 AVC
        grabber.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        grabber.setAudioChannels(0);

        grabber.setVideoOption("tune", "zerolatency");
        // Fastest, least effective.
        grabber.setVideoOption("preset", "ultrafast");

        grabber.setVideoOption("cpuflags", "vfpv3");
        grabber.setVideoOption("cpuflags", "neon");

        grabber.setVideoOption("probesize", "32");

        grabber.setVideoOption("fflags", "nobuffer");

        grabber.start();

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(newfile_dest, camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight, grabber.getAudioChannels());
        recorder.setSampleRate(camcorderProfile.audioSampleRate);
        recorder.setFrameRate(camcorderProfile.videoFrameRate);
        recorder.setVideoBitrate(camcorderProfile.videoBitRate);

        OpenCVFrameConverter.ToIplImage converterToIpl = new OpenCVFrameConverter.ToIplImage();

        // This call comes after the profile's sample rate was set, so the grabber's sample rate is
        // the one that takes effect.
        recorder.setSampleRate(grabber.getSampleRate());

        recorder.start();
        try {

            Frame frame;

            // This is the denominator for progress; with 200 frames, the frame processed when cont
            // is 50 reports 25 percent.
            int num_frames = grabber.getLengthInFrames();
            int cont = 0;

            while ((frame = grabber.grabFrame()) != null) {
                // Frames that carry no image skip the flip and go to the recorder unchanged in the
                // else branch.
                if (frame != null && frame.image != null){

                    IplImage myFrame = converterToIpl.convert(frame);

                    IplImage flipImage = opencv_core.cvCreateImage(myFrame.cvSize(), myFrame.depth(), myFrame.nChannels());
                    // Flip code 1 mirrors around the vertical axis; 0 would flip upside down and a
                    // negative value would do both.
                    opencv_core.cvFlip(myFrame, flipImage, 1);//mode = 0, 1, -1
                    Frame flippedFrame = converterToIpl.convert(flipImage);

                    // The recorder's timestamp is only ever moved forward to the grabber's, never
                    // back.
                    if (grabber.getTimestamp() > recorder.getTimestamp()) {
                        recorder.setTimestamp(grabber.getTimestamp());
                    }
                    recorder.record(flippedFrame);

                    // The flipped image is allocated natively on each frame, so it is released
                    // here once it has been recorded.
                    opencv_core.cvReleaseImage(flipImage);

                    progressDialog.setProgress( (cont*100)/num_frames );
                    cont++;

                }
                else{
                    recorder.record(frame);
                }
            }

            recorder.stop();
            grabber.stop();
        } finally {
            // Released on a failure partway too, closing the native grabber and recorder and the temp file.
            recorder.release();
            grabber.release();
        }

        // The temp file replaces the source contents, because FileOutputStream truncates the
        // destination before writing.
        copyFile(newfile_dest, newfile_src);

        if (newfile_dest.exists()) {
            newfile_dest.delete();
        }
        Log.d("onr", "Edicion terminada");
    }

    private static void copyFile( File src, File dst ) throws IOException
    {
        // If the source is missing, nothing is copied and no error is raised.
        if (src.exists()) {

            if (!dst.exists()) {
                dst.createNewFile();
            }
            try (FileChannel inChannel = new FileInputStream(src).getChannel();
                 FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
        }
    }
}

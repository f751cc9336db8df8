/*
 * Turns a recording stream into a trimmed output file on the device. run copies the stream into a
 * cache file and tries PcmAudio.wave on it; when that returns null, decode runs the first audio
 * track through MediaExtractor and MediaCodec into a second cache file of raw PCM. The PCM then
 * goes to LocalTrim.write together with a GPU meter, or null when none could be built. Progress
 * goes through one Audio.Progress, 0–10 while copying and 11–19 while decoding. Every temporary
 * file is deleted in run's finally block, whether the run succeeds or throws.
 */
package cyou.offex.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class DeviceAudio {
    /**
     * Returns LocalTrim.write's result. Each temporary file lives in the app cache directory and
     * is removed in the finally block, even on interruption or decoder failure.
     */
    static boolean run(Context context,InputStream source,long length,double trim,File out,Audio.Progress progress)throws Exception{
        File raw=null,pcmFile=null,meterBins=null;
        try{
            raw=File.createTempFile("local-source-",".audio",context.getCacheDir());
            progress.update(1,"Reading recording");
            try(OutputStream copy=new BufferedOutputStream(new FileOutputStream(raw))){
                byte[] bytes=new byte[64*1024];
                int read,last=-1;long copied=0;
                while((read=source.read(bytes))!=-1){
                    // Checked on every chunk so a cancelled worker stops copying instead of
                    // finishing a large file.
                    if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();
                    copy.write(bytes,0,read);copied+=read;
                    // Progress counts tenths of the declared length and is capped at 10, so an
                    // understated length can't overshoot; e.g. 300 KB of 1 MB gives 3. A
                    // non-positive length means the size is unknown, so step 1 is shown
                    // throughout.
                    int step=length>0?(int)Math.min(10,copied*10/length):1;
                    if(last!=step){progress.update(step,"Reading recording");last=step;}
                }
            }
            PcmAudio pcm=PcmAudio.wave(raw);
            // A null result sends the file through the device decoder, whose raw PCM goes to its
            // own cache file.
            if(pcm==null){
                progress.update(11,"Decoding on device");
                pcmFile=File.createTempFile("local-pcm-",".raw",context.getCacheDir());
                pcm=decode(raw,pcmFile,progress);
            }
            meterBins=File.createTempFile("local-levels-",".tmp",context.getCacheDir());
            // tryCreate returns null when GPU setup or its self-check fails. Try-with-resources
            // skips closing a null resource, so LocalTrim then receives null.
            try(GpuMeter meter=GpuMeter.tryCreate(context)){
                // trim is scaled by 1000 and truncated, e.g. 1.5 becomes 1500.
                return LocalTrim.write(pcm,(int)(trim*1000),meterBins,out,meter,progress);
            }
        }finally{
            if(meterBins!=null)meterBins.delete();
            if(pcmFile!=null)pcmFile.delete();
            if(raw!=null)raw.delete();
        }
    }
    /**
     * Appends every decoded PCM byte to destination and returns a PcmAudio spanning the whole
     * file, with the format seen in the first non-empty output buffer. Codec and extractor are
     * released even when an exception escapes.
     */
    static PcmAudio decode(File input,File destination,Audio.Progress progress)throws IOException{
        MediaExtractor extractor=new MediaExtractor();MediaCodec codec=null;
        try(OutputStream pcm=new BufferedOutputStream(new FileOutputStream(destination))){
            extractor.setDataSource(input.getAbsolutePath());MediaFormat format=null;
            for(int i=0;i<extractor.getTrackCount();i++){
                MediaFormat candidate=extractor.getTrackFormat(i);
                // Only the first track whose MIME type starts with audio/ is selected; later
                // tracks are ignored.
                if(candidate.getString(MediaFormat.KEY_MIME).startsWith("audio/")){format=candidate;extractor.selectTrack(i);break;}
            }
            if(format==null)throw new IOException("This phone could not read an audio track. Try a PCM WAV.");
            // A duration of 0 means unknown, and decode progress then stays at step 11.
            long duration=format.containsKey(MediaFormat.KEY_DURATION)?format.getLong(MediaFormat.KEY_DURATION):0;
            codec=MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));codec.configure(format,null,null,0);codec.start();
            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            boolean inputDone=false,outputDone=false;int sampleRate=0,channels=0,sampleBytes=0,lastStep=-1;
            long lastProgress=SystemClock.elapsedRealtime();
            byte[] bytes=new byte[64*1024];
            while(!outputDone){
                if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();
                if(!inputDone){
                    // Short timeouts (5 ms for input, 10 ms for output) keep the loop alternating
                    // between feeding and draining, so neither side blocks the other for long.
                    int index=codec.dequeueInputBuffer(5000);
                    if(index>=0){
                        ByteBuffer buffer=codec.getInputBuffer(index);buffer.clear();int size=extractor.readSampleData(buffer,0);
                        // A negative size means the extractor has no more samples, so one empty
                        // end-of-stream buffer is queued and feeding stops.
                        if(size>=0){codec.queueInputBuffer(index,0,size,extractor.getSampleTime(),0);extractor.advance();}
                        else{codec.queueInputBuffer(index,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);inputDone=true;}
                        lastProgress=SystemClock.elapsedRealtime();
                    }
                }
                int index=codec.dequeueOutputBuffer(info,10000);
                if(index>=0){
                    try{
                        // Codec-config buffers carry setup data, not audio, so they are skipped
                        // but still released and checked for end of stream.
                        if(info.size>0&&(info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0){
                            MediaFormat output=codec.getOutputFormat(index);int rate=output.getInteger(MediaFormat.KEY_SAMPLE_RATE),count=output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            int encoding=output.containsKey(MediaFormat.KEY_PCM_ENCODING)?output.getInteger(MediaFormat.KEY_PCM_ENCODING):AudioFormat.ENCODING_PCM_16BIT;
                            int depth=encodingBytes(encoding);
                            // The first audio buffer fixes the format. A later change would make
                            // the single headerless file unreadable, so it fails instead.
                            if(sampleRate==0){sampleRate=rate;channels=count;sampleBytes=depth;}
                            else if(sampleRate!=rate||channels!=count||sampleBytes!=depth)throw new IOException("Audio format changed within this recording.");
                            ByteBuffer buffer=codec.getOutputBuffer(index);
                            // Limiting the view to offset..offset+size keeps bytes outside the
                            // valid region out of the file.
                            buffer.order(ByteOrder.LITTLE_ENDIAN).position(info.offset);buffer.limit(info.offset+info.size);
                            if(encoding==AudioFormat.ENCODING_PCM_FLOAT){
                                // Float samples are clamped and stored as 32-bit integer PCM
                                ByteBuffer converted=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                                while(buffer.remaining()>=4){
                                    converted.clear();
                                    while(buffer.remaining()>=4&&converted.remaining()>=4){
                                        // Clamping and then scaling by 2^31 gives 1073741824 for
                                        // 0.5 and Integer.MIN_VALUE for −1. For 1.0 it gives 2^31,
                                        // which Java's double-to-int conversion saturates to
                                        // Integer.MAX_VALUE.
                                        float sample=Math.max(-1f,Math.min(1f,buffer.getFloat()));
                                        converted.putInt((int)Math.rint(sample*2147483648d));
                                    }
                                    pcm.write(bytes,0,converted.position());
                                }
                            }else while(buffer.hasRemaining()){
                                int chunk=Math.min(bytes.length,buffer.remaining());buffer.get(bytes,0,chunk);pcm.write(bytes,0,chunk);
                            }
                            int step=11;
                            // Decode progress spans 11–19 by presentation time; e.g. halfway
                            // through a 10 s file gives 11+4=15.
                            if(duration>0)step+=(int)Math.max(0,Math.min(8,info.presentationTimeUs*8/duration));
                            if(step!=lastStep){progress.update(step,"Decoding on device");lastStep=step;}
                        }
                        // End of stream is read from every dequeued buffer, including empty ones,
                        // so an empty final buffer still ends the loop.
                        outputDone=(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
                        lastProgress=SystemClock.elapsedRealtime();
                    }finally{codec.releaseOutputBuffer(index,false);}
                }
                // Acts as a watchdog: 30 s with no input queued and no output dequeued counts as a
                // hung decoder.
                if(SystemClock.elapsedRealtime()-lastProgress>30000)throw new IOException("The phone’s audio decoder stopped responding.");
            }
            pcm.flush();
            // Data starts at offset 0 because the file holds only PCM, with no header.
            return new PcmAudio(destination,0,destination.length(),sampleRate,channels,sampleBytes);
        }finally{
            if(codec!=null)codec.release();
            extractor.release();
        }
    }
    /**
     * Gives bytes per sample for the decoder's PCM encoding. Float counts as 4 because decode
     * rewrites it as 32-bit integers of the same width.
     */
    static int encodingBytes(int encoding)throws IOException{
        switch(encoding){case AudioFormat.ENCODING_PCM_8BIT:return 1;
            case AudioFormat.ENCODING_PCM_16BIT:return 2;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:return 3;
            case AudioFormat.ENCODING_PCM_32BIT:case AudioFormat.ENCODING_PCM_FLOAT:return 4;
            default:throw new IOException("Unsupported PCM encoding from the device decoder.");
        }
    }
}

/*
 * Runs the compute shader from the energy.comp asset on an offscreen OpenGL ES 3 context to
 * produce per-bin sums for LocalTrim. tryCreate sets up the EGL display, context and 1×1 pbuffer,
 * compiles and links the shader, then runs sums once on fixed data. It returns the meter only if
 * both results match exactly; on any failure it closes what was built and returns null. sums
 * uploads samples and bin data into three storage buffers, dispatches, and reads each result back
 * as a 96-bit integer. The context is made current on the creating thread, which is where GL calls
 * find it.
 */
package cyou.offex.control;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES31;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

final class GpuMeter implements LocalTrim.Meter{
    private EGLDisplay display=EGL14.EGL_NO_DISPLAY;private EGLContext context=EGL14.EGL_NO_CONTEXT;
    /**
     * current records whether eglMakeCurrent succeeded; close deletes GL objects only in that
     * case, since GL calls need a current context.
     */
    private EGLSurface surface=EGL14.EGL_NO_SURFACE;private int program,location;private boolean current;
    /**
     * Storage buffers for samples, bin data and results; each index doubles as the shader binding
     * point used by upload.
     */
    private final int[] buffers=new int[3];
    static GpuMeter tryCreate(Context context){
        GpuMeter meter=new GpuMeter();
        try{
            meter.start(Hub.read(context.getAssets().open("energy.comp")));
            // Self-check against sums with known results
            IntBuffer values=LocalTrim.ints(4),counts=LocalTrim.ints(2);values.put(new int[]{-32768,32767,3,-4}).flip();counts.put(new int[]{2,4}).flip();
            double[] result=new double[2];meter.sums(values,counts,2,result);
            if(result[0]!=2147418113d||result[1]!=25d)throw new IOException("Compute self-check failed.");
            return meter;
        }catch(IOException|RuntimeException|LinkageError e){
            // Cleanup errors are swallowed so a broken GPU stack still falls back to null rather
            // than throwing.
            try{meter.close();}catch(RuntimeException|LinkageError ignored){}
            return null;
        }
    }
    private void start(String source)throws IOException{
        display=EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);int[] version=new int[2];
        if(display==EGL14.EGL_NO_DISPLAY||!EGL14.eglInitialize(display,version,0,version,1))throw new IOException("EGL unavailable.");
        int[] configAttrs={EGL14.EGL_RENDERABLE_TYPE,EGLExt.EGL_OPENGL_ES3_BIT_KHR,EGL14.EGL_SURFACE_TYPE,EGL14.EGL_PBUFFER_BIT,EGL14.EGL_NONE};
        EGLConfig[] configs=new EGLConfig[1];int[] count=new int[1];
        if(!EGL14.eglChooseConfig(display,configAttrs,0,configs,0,1,count,0)||count[0]==0)throw new IOException("No ES3 config.");
        context=EGL14.eglCreateContext(display,configs[0],EGL14.EGL_NO_CONTEXT,new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,3,EGL14.EGL_NONE},0);
        // The 1×1 pbuffer exists only so the context can be made current; nothing is drawn to it.
        surface=EGL14.eglCreatePbufferSurface(display,configs[0],new int[]{EGL14.EGL_WIDTH,1,EGL14.EGL_HEIGHT,1,EGL14.EGL_NONE},0);
        current=context!=EGL14.EGL_NO_CONTEXT&&surface!=EGL14.EGL_NO_SURFACE&&EGL14.eglMakeCurrent(display,surface,surface,context);
        if(!current)throw new IOException("No compute context.");
        int shader=GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER),status[]=new int[1];
        // The shader object is deleted on every path; a linked program keeps its compiled code.
        try{
            GLES31.glShaderSource(shader,source);GLES31.glCompileShader(shader);GLES31.glGetShaderiv(shader,GLES31.GL_COMPILE_STATUS,status,0);
            if(status[0]==0)throw new IOException("GPU compute unsupported.");
            program=GLES31.glCreateProgram();GLES31.glAttachShader(program,shader);GLES31.glLinkProgram(program);
            GLES31.glGetProgramiv(program,GLES31.GL_LINK_STATUS,status,0);if(status[0]==0)throw new IOException("Compute program not linked.");
        }finally{GLES31.glDeleteShader(shader);}
        location=GLES31.glGetUniformLocation(program,"bins");GLES31.glGenBuffers(3,buffers,0);check();
    }
    static void check()throws IOException{if(GLES31.glGetError()!=GLES31.GL_NO_ERROR)throw new IOException("GPU analysis unavailable.");}
    private void upload(int slot,int bytes,Buffer data){GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER,buffers[slot]);GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER,bytes,data,GLES31.GL_DYNAMIC_COPY);GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER,slot,buffers[slot]);}
    @Override public void sums(IntBuffer values,IntBuffer bins,int binCount,double[] out)throws IOException{
        // The result buffer gets 16 bytes per bin and no initial data. Because it is uploaded
        // last, it stays bound to the storage target that glMapBufferRange reads.
        GLES31.glUseProgram(program);upload(0,values.remaining()*4,values);upload(1,binCount*4,bins);upload(2,binCount*16,null);GLES31.glUniform1ui(location,binCount);
        // Work groups are rounded up, e.g. (100+31)/32 = 4 groups for 100 bins.
        GLES31.glDispatchCompute((binCount+31)/32,1,1);GLES31.glMemoryBarrier(GLES31.GL_BUFFER_UPDATE_BARRIER_BIT);check();
        Buffer mapped=GLES31.glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER,0,binCount*16,GLES31.GL_MAP_READ_BIT);
        if(!(mapped instanceof ByteBuffer))throw new IOException("GPU readback unavailable.");
        IntBuffer view=((ByteBuffer)mapped).order(ByteOrder.nativeOrder()).asIntBuffer();
        // Each bin holds an unsigned 96-bit sum split into three 32-bit words
        for(int i=0;i<binCount;i++){int offset=i*4;out[i]=Math.scalb((double)(view.get(offset+2)&0xffffffffL),64)+Math.scalb((double)(view.get(offset+1)&0xffffffffL),32)+(view.get(offset)&0xffffffffL);}
        if(!GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER))throw new IOException("Invalid GPU result.");check();
    }
    @Override public void close(){
        // Returns early if no display was ever obtained or close already ran, since display is
        // reset at the end.
        if(display==EGL14.EGL_NO_DISPLAY)return;
        if(current){GLES31.glDeleteBuffers(3,buffers,0);if(program!=0)GLES31.glDeleteProgram(program);EGL14.eglMakeCurrent(display,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT);}
        if(surface!=EGL14.EGL_NO_SURFACE)EGL14.eglDestroySurface(display,surface);
        if(context!=EGL14.EGL_NO_CONTEXT)EGL14.eglDestroyContext(display,context);
        EGL14.eglTerminate(display);EGL14.eglReleaseThread();display=EGL14.EGL_NO_DISPLAY;
    }
}

/*
 * Runs one GL pass that optionally sharpens and darkens the corners of each frame, with output the
 * same size as input. configure sets the texel size from the input dimensions. drawFrame binds the
 * input texture and both strengths, then draws a full-screen quad. release frees the base class
 * resources first, then deletes the program.
 */
package com.pririto.noiseremover.effect;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

final class PostFxShaderProgram extends BaseGlShaderProgram {

    /**
     * Maps the quad's coordinates from [-1, 1] to texture coordinates in [0, 1].
     */
    private static final String VERTEX = "" +
            "attribute vec4 aFramePosition;\n" +
            "varying vec2 vTexSamplingCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aFramePosition;\n" +
            "  vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;\n" +
            "}\n";

    /**
     * Sharpen subtracts the average of the four neighbours from the pixel and adds the difference
     * back scaled by 1.6·strength. At strength 1, a pixel 0.1 brighter than its neighbours gains
     * 0.16. Vignette r is twice the squared distance from the centre: 0 at the centre, 0.5 at edge
     * midpoints, 1.0 at the corners. At full strength the corners keep about 17% of their
     * brightness. The final clamp bounds sharpen overshoot, and alpha comes from the unsharpened
     * sample.
     */
    private static final String FRAGMENT = "" +
            "precision mediump float;\n" +
            "uniform sampler2D uTexSampler;\n" +
            "uniform vec2 uTexelSize;\n" +
            "uniform float uSharpen;\n" +
            "uniform float uVignette;\n" +
            "varying vec2 vTexSamplingCoord;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(uTexSampler, vTexSamplingCoord);\n" +
            "  vec3 rgb = c.rgb;\n" +
            "  if (uSharpen > 0.0) {\n" +
            "    vec3 blur = (texture2D(uTexSampler, vTexSamplingCoord + vec2(uTexelSize.x, 0.0)).rgb\n" +
            "               + texture2D(uTexSampler, vTexSamplingCoord - vec2(uTexelSize.x, 0.0)).rgb\n" +
            "               + texture2D(uTexSampler, vTexSamplingCoord + vec2(0.0, uTexelSize.y)).rgb\n" +
            "               + texture2D(uTexSampler, vTexSamplingCoord - vec2(0.0, uTexelSize.y)).rgb) * 0.25;\n" +
            "    rgb = rgb + (rgb - blur) * (uSharpen * 1.6);\n" +
            "  }\n" +
            "  if (uVignette > 0.0) {\n" +
            "    vec2 d = vTexSamplingCoord - vec2(0.5, 0.5);\n" +
            "    float r = dot(d, d) * 2.0;\n" +
            "    float v = 1.0 - smoothstep(0.3, 1.15, r) * uVignette * 0.9;\n" +
            "    rgb = rgb * v;\n" +
            "  }\n" +
            "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);\n" +
            "}\n";

    private final float sharpen;
    private final float vignette;
    private final GlProgram glProgram;

    PostFxShaderProgram(boolean useHdr, float sharpen, float vignette)
            throws VideoFrameProcessingException {
        // The 1 passed here is the base class's texture output capacity.
        super(useHdr, 1);
        this.sharpen = sharpen;
        this.vignette = vignette;
        try {
            glProgram = new GlProgram(VERTEX, FRAGMENT);
            glProgram.setBufferAttribute(
                    "aFramePosition",
                    GlUtil.getNormalizedCoordinateBounds(),
                    GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
        } catch (GlUtil.GlException e) {
            throw new VideoFrameProcessingException(e);
        }
    }

    @Override
    public Size configure(int inputWidth, int inputHeight) {
        // Texel size depends only on input size, so it is set here rather than on every draw;
        // Math.max guards against a zero dimension.
        glProgram.setFloatsUniform(
                "uTexelSize", new float[] {1f / Math.max(1, inputWidth), 1f / Math.max(1, inputHeight)});
        return new Size(inputWidth, inputHeight);
    }

    @Override
    public void drawFrame(int inputTexId, long presentationTimeUs)
            throws VideoFrameProcessingException {
        try {
            glProgram.use();
            // The input texture is bound to texture unit 0.
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0);
            glProgram.setFloatUniform("uSharpen", sharpen);
            glProgram.setFloatUniform("uVignette", vignette);
            glProgram.bindAttributesAndUniforms();
            // The four normalized-bound vertices form a triangle strip that covers the whole
            // viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GlUtil.checkGlError();
        } catch (GlUtil.GlException e) {
            throw new VideoFrameProcessingException(e, presentationTimeUs);
        }
    }

    @Override
    public void release() throws VideoFrameProcessingException {
        super.release();
        try {
            // GL errors from deleting the program are wrapped like those in the constructor.
            glProgram.delete();
        } catch (GlUtil.GlException e) {
            throw new VideoFrameProcessingException(e);
        }
    }
}

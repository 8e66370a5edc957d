/*
 * Reads one material record from a PMX model stream into an immutable value object. The static
 * load method reads each field in a fixed order from the same InputStream, so the order of the
 * reads must match the file layout exactly. Strings are decoded with the header's global encoding,
 * and texture and toon indices use the header's texture index size. The flag byte is unpacked into
 * MaterialFlags, and the blend mode byte picks an EnvironmentBlendMode by ordinal before the full
 * constructor builds the result.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.BitsUtil;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Data
public class PMXMaterialData {
    final public String materialNameLocal;
    final public String materialNameUniversal;
    final public Vector4f diffuseColour;
    final public Vector3f specularColour;
    final public float specularStrength;
    final public Vector3f ambientColour;
    final public MaterialFlags drawingFlags;
    final public Vector4f edgeColour;
    final public float edgeScale;
    final public int textureIndex;
    final public int environmentIndex;
    final public EnvironmentBlendMode environmentBlendMode;
    final public byte toonReference;     //Toon参考值 0：引用“材质专用”Toon  1：引用“共享”Toon
    final public int toonValue;         //toonReference为0时是索引值，否则是共享Toon编号
    final public String metaData;
    final public int surfaceCount;  //面数量，和顶点索引相似，是n个顶点绘制三角面，因此面数是n/3

    /**
     * The stream must be positioned at the start of a material record; on return it sits just past
     * the surface count, ready for the next record.
     */
    public static PMXMaterialData load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
        PMXHeader.Global global = header.getGlobal();
        Charset encoding = global.getEncoding();

        final String materialNameLocal = PMXTypeReader.readString(encoding, inputStream);
        final String materialNameUniversal = PMXTypeReader.readString(encoding, inputStream);

        final Vector4f diffuseColour = PMXTypeReader.readVec4(inputStream);
        final Vector3f specularColour = PMXTypeReader.readVec3(inputStream);
        final float specularStrength = PMXTypeReader.readFloat(inputStream);
        final Vector3f ambientColour = PMXTypeReader.readVec3(inputStream);

        // One byte packs the eight drawing flags, which MaterialFlags splits into separate
        // booleans.
        final byte drawingFlagsByte = PMXTypeReader.readFlag(inputStream);
        final MaterialFlags drawingFlags = new MaterialFlags(drawingFlagsByte);
        final Vector4f edgeColour = PMXTypeReader.readVec4(inputStream);
        final float edgeScale = PMXTypeReader.readFloat(inputStream);
        final int textureIndex = PMXIndexReader.readIndex(global.textureIndexSize, inputStream);
        // The environment texture is also a texture reference, so it uses the same index width as
        // the main texture.
        final int environmentIndex = PMXIndexReader.readIndex(global.textureIndexSize, inputStream);
        // read() returns -1 at end of stream, and values above 127 turn negative after the cast;
        // both fall outside the enum's ordinals and end in the PMXLoadException below.
        final byte environmentBlendMode = (byte)inputStream.read();
        // End of stream gives -1 here, which is non-zero and so takes the shared-toon branch on
        // the next line.
        final byte toonReference = (byte)inputStream.read();
        // The width of the next field depends on the reference byte: for 0 it reads an index as
        // wide as the header's texture index size, otherwise one unsigned byte (0 to 255). For
        // example, reference 1 followed by byte 3 gives toonValue 3.
        final int toonValue = toonReference == 0 ? PMXIndexReader.readIndex(global.textureIndexSize, inputStream) : inputStream.read();
        final String metaData = PMXTypeReader.readString(encoding, inputStream);
        final int surfaceCount = PMXTypeReader.readInt(inputStream);

        // The try only guards the values() lookup. A mode byte of 4 indexes past the four
        // constants, and the ArrayIndexOutOfBoundsException is caught here as an
        // IndexOutOfBoundsException and rethrown with the bad value.
        try {
            return new PMXMaterialData(
                    materialNameLocal,
                    materialNameUniversal,
                    diffuseColour,
                    specularColour,
                    specularStrength,
                    ambientColour,
                    drawingFlags,
                    edgeColour,
                    edgeScale,
                    textureIndex,
                    environmentIndex,
                    EnvironmentBlendMode.values()[environmentBlendMode],
                    toonReference,
                    toonValue,
                    metaData,
                    surfaceCount);
        }catch(IndexOutOfBoundsException e) {
            throw new PMXLoadException("不可识别的EnvironmentBlendMode:" + environmentBlendMode);
        }
    }

    /**
     * Each argument is assigned unchanged, so the vectors and flags passed in are the ones the
     * object holds.
     */
    public PMXMaterialData(String materialNameLocal,
                           String materialNameUniversal,
                           Vector4f diffuseColour,
                           Vector3f specularColour,
                           float specularStrength,
                           Vector3f ambientColour,
                           MaterialFlags drawingFlags,
                           Vector4f edgeColour,
                           float edgeScale,
                           int textureIndex,
                           int environmentIndex,
                           EnvironmentBlendMode environmentBlendMode,
                           byte toonReference,
                           int toonValue,
                           String metaData,
                           int surfaceCount) {
        this.materialNameLocal = materialNameLocal;
        this.materialNameUniversal = materialNameUniversal;
        this.diffuseColour = diffuseColour;
        this.specularColour = specularColour;
        this.specularStrength = specularStrength;
        this.ambientColour = ambientColour;
        this.drawingFlags = drawingFlags;
        this.edgeColour = edgeColour;
        this.edgeScale = edgeScale;
        this.textureIndex = textureIndex;
        this.environmentIndex = environmentIndex;
        this.environmentBlendMode = environmentBlendMode;
        this.toonReference = toonReference;
        this.toonValue = toonValue;
        this.metaData = metaData;
        this.surfaceCount = surfaceCount;
    }

    /**
     * Immutable decoded form of the drawing flag byte; equality compares all eight booleans, so
     * two materials with the same byte have equal flags.
     */
    @Getter
    @EqualsAndHashCode
    static public class MaterialFlags
    {
        /**
         * 由于默认是单面剔除的，这里需要注意
         * 如果要选择双面而需要设置NoCull，正面朝向的标准为顶点根据顺序连接绘制面后，面法线朝向镜头的一侧为正面。
         */
        private final boolean noCull;               //双面显示
        private final boolean groundShadow;         //地面阴影，将模型的阴影投影到地面
        private final boolean drawShadow;           //绘制阴影
        private final boolean receiveShadow;        //是否接收SelfShadowMap影子
        private final boolean hasEdge;              //绘制边缘（由边缘颜色和边缘大小控制）
        private final boolean vertexColour;         //绘制顶点颜色
        private final boolean pointDrawing;         //绘制点
        private final boolean lineDrawing;          //绘制线

        /**
         * Bit positions 0 to 7 are read in the same order as the fields are declared, one bit per
         * flag.
         */
        public MaterialFlags(byte flag) {
            this.noCull = BitsUtil.bitCheck(flag, 0);
            this.groundShadow = BitsUtil.bitCheck(flag, 1);
            this.drawShadow = BitsUtil.bitCheck(flag, 2);
            this.receiveShadow = BitsUtil.bitCheck(flag, 3);
            this.hasEdge = BitsUtil.bitCheck(flag, 4);
            this.vertexColour = BitsUtil.bitCheck(flag, 5);
            this.pointDrawing = BitsUtil.bitCheck(flag, 6);
            this.lineDrawing = BitsUtil.bitCheck(flag, 7);
        }
    }

    /**
     * load maps the raw byte to a constant by ordinal, so 0 is DISABLED through 3 is
     * ADDITIONAL_VEC4; reordering or inserting constants changes how existing files are read.
     */
    static public enum EnvironmentBlendMode {
        DISABLED,
        MULTIPLY,
        ADDITIVE,
        ADDITIONAL_VEC4
    }

}

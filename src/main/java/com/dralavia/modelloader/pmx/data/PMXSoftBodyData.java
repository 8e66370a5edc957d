/*
 * Decodes one soft-body record of a PMX model from a byte stream into an immutable value object.
 * The static load method reads each field in a fixed on-disk order and passes them all to the
 * Lombok-generated constructor. It uses the header's global settings for the text charset and for
 * the byte widths of material, rigid-body and vertex indices. Enum codes are mapped by ordinal,
 * and unknown codes or negative counts become PMXLoadException. Nested types model the shape and
 * aerodynamics codes, the anchor entries read in a loop, and the bits of the flag byte.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.BitsUtil;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@Data
public class PMXSoftBodyData {
    /**
     * Reads strictly in sequence with no seeking, so the stream must sit at the start of a
     * soft-body record; on success it is left just past the last vertex pin, and an exception
     * partway leaves it inside the record.
     */
    public static PMXSoftBodyData load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
        PMXHeader.Global global = header.getGlobal();
        Charset charset = global.getEncoding();
        // The local name comes first and then the universal name, both decoded with the charset
        // from the header.
        String softBodyNameLocal = PMXTypeReader.readString(charset, inputStream);
        String softBodyNameUniversal = PMXTypeReader.readString(charset, inputStream);
        ShapeType shapeType;//	描画	Byte	描画
        // read() yields 0 to 255, or -1 at end of stream. The byte cast turns 255 and -1 both into
        // -1 and anything above 127 into a negative value, so only 0 (TRIMESH) and 1 (ROPE) pass
        // the lookup; code 2, for example, raises PMXLoadException.
        byte shapeTypeByte = (byte) inputStream.read();
        try {
            // A negative or too-large index throws ArrayIndexOutOfBoundsException, a subclass of
            // the caught IndexOutOfBoundsException, and it is rethrown as PMXLoadException
            // carrying the raw code.
            shapeType = ShapeType.values()[shapeTypeByte];
        } catch (IndexOutOfBoundsException e) {
            throw new PMXLoadException("不可识别的ShapType:" + shapeTypeByte);
        }
        // The header's materialIndexSize sets how many bytes this index takes, so the bytes
        // consumed here vary from file to file.
        int materialIndex = PMXIndexReader.readIndex(global.materialIndexSize, inputStream);
        byte group = (byte) inputStream.read();
        short noCollisionMask = PMXTypeReader.readShort(inputStream);
        // Flags decodes only bit positions 0 to 2 of this byte; the remaining bits are not kept.
        Flags flags = new Flags((byte) inputStream.read());
        int bLinkCreateDistance = PMXTypeReader.readInt(inputStream);
        int numberOfClusters = PMXTypeReader.readInt(inputStream);
        float totalMass = PMXTypeReader.readFloat(inputStream);
        float collisionMargin = PMXTypeReader.readFloat(inputStream);
        AerodynamicsModel aerodynamicsModel;
        // Four-byte code whose valid values 0 to 4 map to V_POINT through F_ONESIDED in enum
        // order, so a value such as 5 or -1 fails with PMXLoadException.
        int aerodynamicsModelInt = PMXTypeReader.readInt(inputStream);
        try {
            aerodynamicsModel = AerodynamicsModel.values()[aerodynamicsModelInt];
        } catch (IndexOutOfBoundsException e) {
            throw new PMXLoadException("不可识别的AerodynamicsModel:" + aerodynamicsModelInt);
        }
        // The stream does not label the next eighteen floats and seven ints, so they must be read
        // in exactly this order for every later field to line up.
        float configVCF = PMXTypeReader.readFloat(inputStream);
        float configDP = PMXTypeReader.readFloat(inputStream);
        float configDG = PMXTypeReader.readFloat(inputStream);
        float configLF = PMXTypeReader.readFloat(inputStream);
        float configPR = PMXTypeReader.readFloat(inputStream);
        float configVC = PMXTypeReader.readFloat(inputStream);
        float configDF = PMXTypeReader.readFloat(inputStream);
        float configMT = PMXTypeReader.readFloat(inputStream);
        float configCHR = PMXTypeReader.readFloat(inputStream);
        float configKHR = PMXTypeReader.readFloat(inputStream);
        float configSHR = PMXTypeReader.readFloat(inputStream);
        float configAHR = PMXTypeReader.readFloat(inputStream);
        float clusterSRHR_CL = PMXTypeReader.readFloat(inputStream);
        float clusterSKHR_CL = PMXTypeReader.readFloat(inputStream);
        float clusterSSHR_CL = PMXTypeReader.readFloat(inputStream);
        float clusterSR_SPLT_CL = PMXTypeReader.readFloat(inputStream);
        float clusterSK_SPLT_CL = PMXTypeReader.readFloat(inputStream);
        float clusterSS_SPLT_CL = PMXTypeReader.readFloat(inputStream);
        int interationV_IT = PMXTypeReader.readInt(inputStream);
        int interationP_IT = PMXTypeReader.readInt(inputStream);
        int interationD_IT = PMXTypeReader.readInt(inputStream);
        int interationC_IT = PMXTypeReader.readInt(inputStream);
        int materialLST = PMXTypeReader.readInt(inputStream);
        int materialAST = PMXTypeReader.readInt(inputStream);
        int materialVST = PMXTypeReader.readInt(inputStream);
        int anchorRigidBodyCount = PMXTypeReader.readInt(inputStream);
        // A negative count is rejected before the loop, and a count of zero yields an empty array
        // rather than null.
        if (anchorRigidBodyCount < 0) {
            throw new PMXLoadException("不可识别的AnchorRigidBody数量:" + anchorRigidBodyCount);
        }
        List<AnchorRigidBody> anchorRigidBodyList = new ArrayList<>();
        for (int i = 0; i < anchorRigidBodyCount; i++) {
            // Each anchor record has a variable width that depends on the header's index sizes, so
            // the anchors are read one after another straight from the stream.
            anchorRigidBodyList.add(AnchorRigidBody.load(header, inputStream));
        }
        AnchorRigidBody[] anchorRigidBodies = anchorRigidBodyList.toArray(new AnchorRigidBody[0]);
        int vertexPinCount = PMXTypeReader.readInt(inputStream);
        // Same rule as for anchors: a negative count is rejected, and zero gives an empty int
        // array.
        if (vertexPinCount < 0) {
            throw new PMXLoadException("不可识别的VertexPin数量:" + vertexPinCount);
        }
        List<Integer> vertexPinList = new ArrayList<>();
        for (int i = 0; i < vertexPinCount; i++) {
            // Pins use readVertexIndex with the header's vertexIndexSize, the same call
            // AnchorRigidBody uses for its vertex.
            vertexPinList.add(PMXIndexReader.readVertexIndex(global.vertexIndexSize, inputStream));
        }
        // Unboxes the collected Integers into a primitive array whose length equals
        // vertexPinCount.
        int[] vertexPins = new int[vertexPinList.size()];
        for (int i = 0; i < vertexPins.length; i++) {
            vertexPins[i] = vertexPinList.get(i);
        }
        // Arguments must follow field declaration order; the local bLinkCreateDistance fills the
        // field spelled blinkCreateDistance.
        return new PMXSoftBodyData(softBodyNameLocal, softBodyNameUniversal, shapeType, materialIndex, group, noCollisionMask, flags, bLinkCreateDistance, numberOfClusters, totalMass, collisionMargin, aerodynamicsModel, configVCF, configDP, configDG, configLF, configPR, configVC, configDF, configMT, configCHR, configKHR, configSHR, configAHR, clusterSRHR_CL, clusterSKHR_CL, clusterSSHR_CL, clusterSR_SPLT_CL, clusterSK_SPLT_CL, clusterSS_SPLT_CL, interationV_IT, interationP_IT, interationD_IT, interationC_IT, materialLST, materialAST, materialVST, anchorRigidBodies, vertexPins);
    }

    private final String softBodyNameLocal;
    private final String softBodyNameUniversal;
    private final ShapeType shapeType;    //	描画	Byte	描画
    private final int materialIndex;//	打撃材質	参照Index	剛体材質，打撃時に参照index
    private final byte group;            //	剛体グループ ID	Byte	Rigidbodies用
    private final short noCollisionMask;        //	剛体非衝突グループ		16bit flags
    private final Flags flags;            //	フラグ	Byte 	bit単位
    private final int blinkCreateDistance;    //	B-Link作成間の距離	整数
    private final int numberOfClusters;    //	クラスタの数	整数
    private final float totalMass;            //	全体の質量	実数
    private final float collisionMargin;    //	集合処理マージン	実数
    private final AerodynamicsModel aerodynamicsModel;//	空気抵抗モデル	整数
    private final float configVCF;            //	Velocitiesの修正係数	実数
    private final float configDP;            //	Damping係数	実数
    private final float configDG;            //	Drag係数	実数
    private final float configLF;            //	Lift係数	実数
    private final float configPR;            //	剛体に押す力	実数
    private final float configVC;            //	体積保存係数	実数
    private final float configDF;            //	動的摩擦係数	実数
    private final float configMT;            //	一致するポリゴン法線マージン	実数
    private final float configCHR;            //	Rigidbodies間で剛体に触れた時のかたさ	実数
    private final float configKHR;            //	Softbodies間で剛体に触れた時のかたさ	実数
    private final float configSHR;            //	衝突に対するソフトかたさ	実数
    private final float configAHR;            //	臨時かたさ	実数
    private final float clusterSRHR_CL;    //	剛体と触れた時のかたさ	実数
    private final float clusterSKHR_CL;    //	Softbodies間に触れた時のかたさ	実数
    private final float clusterSSHR_CL;    //	衝突に対するソフトかたさ	実数
    private final float clusterSR_SPLT_CL;//	剛体と触れた時の分割関連	実数
    private final float clusterSK_SPLT_CL;//	Softbodies間に触れた時の分割関連	実数
    private final float clusterSS_SPLT_CL;//	衝突に対する分割関連	実数
    private final int interationV_IT;        //	VinternalのIteration数	整数
    private final int interationP_IT;        //	PositionのIteration数	整数
    private final int interationD_IT;        //	DriftのIteration数	整数
    private final int interationC_IT;        //	ClusterのIteration数	整数
    private final int materialLST;            //	マテリアルかたさ	整数
    private final int materialAST;            //	マテリアル反発	整数
    private final int materialVST;            //	マテリアル体積保存	整数
    private final AnchorRigidBody[] anchorRigidBodies;    //	アンカー剛体数
    private final int[] vertexPins;            //	ピン頂点数

    /**
     * Each constant's ordinal is its on-disk code, TRIMESH 0 and ROPE 1, so reordering or
     * inserting constants changes how existing files decode.
     */
    public enum ShapeType {
        /**
         * 三者菱形
         */
        TRIMESH,
        /**
         * 繩状
         */
        ROPE
    }

    /**
     * The int read in load is used as an ordinal, from V_POINT as 0 through F_ONESIDED as 4, so
     * the order of the constants must stay fixed.
     */
    public enum AerodynamicsModel {
        /**
         * 頂点によるベクトル複数面
         */
        V_POINT,
        /**
         * 頂点による二面ベクトル
         */
        V_TWOSIDED,
        /**
         * 頂点による一面ベクトル
         */
        V_ONESIDED,
        /**
         * 面による二面ベクトル
         */
        F_TWOSIDED,
        /**
         * 面による一面ベクトル
         */
        F_ONESIDED
    }

    /**
     * One anchor entry pairing a rigid-body index with a vertex index and a mode byte; Lombok
     * derives equals, hashCode, toString and getters from all three fields.
     */
    @ToString
    @EqualsAndHashCode
    @Getter
    public static class AnchorRigidBody {
        /**
         * Reads the rigid-body index (width from rigidbodyIndexSize), then the vertex index (width
         * from vertexIndexSize), then one mode byte; changing this order would misalign every
         * later byte of the soft body.
         */
        public static AnchorRigidBody load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
            PMXHeader.Global global = header.getGlobal();
            int rigidBodyIndex = PMXIndexReader.readIndex(global.rigidbodyIndexSize, inputStream);//	関連剛体	剛体Index	バインド対象剛体
            int vertexIndex = PMXIndexReader.readVertexIndex(global.vertexIndexSize, inputStream);//	関連頂点	頂点Index	バインド対象頂点
            // The byte cast gives -1 both at end of stream and for 0xFF, and this method stores
            // that value without checking it.
            byte nearMode = (byte) inputStream.read();    //	near	Byte	バインドモード
            return new AnchorRigidBody(rigidBodyIndex, vertexIndex, nearMode);
        }

        private final int rigidBodyIndex;//	関連剛体	剛体Index	バインド対象剛体
        private final int vertexIndex;    //	関連頂点	頂点Index	バインド対象頂点
        private final byte nearMode;        //	near	Byte	バインドモード

        public AnchorRigidBody(int rigidBodyIndex, int vertexIndex, byte nearMode) {
            this.rigidBodyIndex = rigidBodyIndex;
            this.vertexIndex = vertexIndex;
            this.nearMode = nearMode;
        }
    }

    @ToString
    @EqualsAndHashCode
    @Getter
    public static class Flags {
        /**
         * Each flag is both a public final field and, through Lombok, a getter returning the same
         * value.
         */
        public final boolean bLink;
        public final boolean clusterCreation;
        public final boolean linkCrossing;

        /**
         * Decodes bit positions 0, 1 and 2, as BitsUtil.bitCheck numbers them, into B-Link,
         * cluster creation and link crossing; other positions are ignored.
         */
        public Flags(byte flag) {
            this.bLink = BitsUtil.bitCheck(flag, 0);
            this.clusterCreation = BitsUtil.bitCheck(flag, 1);
            this.linkCrossing = BitsUtil.bitCheck(flag, 2);
        }
    }
}

/*
 * Reads one bone record of a PMX model from a stream into immutable objects. The static load
 * methods consume bytes in the record's own layout order. The outer load reads the fixed part
 * first: two names, position, parent index, layer and two flag bytes. Those flags then decide
 * which optional blocks follow, in this order: tail, inherit, fixed axis, local coordinates,
 * external parent, IK. The header supplies the text charset and the width of every bone index. The
 * stream must sit at the start of a bone record, and each nested loader must consume exactly its
 * own bytes, or every later field is misread.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.BitsUtil;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import org.joml.Vector3f;

/**
 * Lombok getters, equality and toString cover all fields, including the nested optional blocks,
 * which are null when their flag is clear.
 */
@Getter
@ToString
@EqualsAndHashCode
public class PMXBoneData {
    public final String boneNameLocal;
    public final String boneNameUniversal;
    public final Vector3f position;
    public final int parentBoneIndex;
    public final int layer;
    public final BoneFlags boneFlags;

    /**
     * Exactly one tail form is filled by load: this vector is null when the flag selects an index,
     * and the index stays -1 when the vector is read.
     */
    public final Vector3f tailPositionVec3;
    public final int tailPositionIndex;

    /**
     * The five fields below are null unless the matching flag bit was set when the record was
     * read.
     */
    public final InheritBone inheritBone;
    public final BoneFixedAxis fixedAxis;
    public final BoneLocalCoOrdinate localCoOrdinate;
    public final BoneExternalParent externalParent;
    public final BoneIK ik;

    /**
     * Stores the given references without checking them, so the tail and flag consistency that
     * load keeps is not enforced here.
     */
    public PMXBoneData(String boneNameLocal, String boneNameUniversal, Vector3f position, int parentBoneIndex, int layer, BoneFlags boneFlags, Vector3f tailPositionVec3, int tailPositionIndex, InheritBone inheritBone, BoneFixedAxis fixedAxis, BoneLocalCoOrdinate localCoOrdinate, BoneExternalParent externalParent, BoneIK ik) {
        this.boneNameLocal = boneNameLocal;
        this.boneNameUniversal = boneNameUniversal;
        this.position = position;
        this.parentBoneIndex = parentBoneIndex;
        this.layer = layer;
        this.boneFlags = boneFlags;
        this.tailPositionVec3 = tailPositionVec3;
        this.tailPositionIndex = tailPositionIndex;
        this.inheritBone = inheritBone;
        this.fixedAxis = fixedAxis;
        this.localCoOrdinate = localCoOrdinate;
        this.externalParent = externalParent;
        this.ik = ik;
    }

    /**
     * Throws IOException or PMXLoadException from the readers when the stream ends early or holds
     * bad data; bytes already consumed are not restored.
     */
    public static PMXBoneData load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
        PMXHeader.Global global = header.getGlobal();
        Charset charset = global.getEncoding();
        byte boneIndexSize = global.boneIndexSize;
        String boneNameLocal = PMXTypeReader.readString(charset, inputStream);
        String boneNameUniversal = PMXTypeReader.readString(charset, inputStream);
        Vector3f position = PMXTypeReader.readVec3(inputStream);
        // The index is decoded with the header's bone index width, the same width used for every
        // other bone index in this record.
        int parentBoneIndex = PMXIndexReader.readIndex(boneIndexSize, inputStream);
        int layer = PMXTypeReader.readInt(inputStream);
        BoneFlags boneFlags = BoneFlags.load(inputStream);
        Vector3f tailPositionVec3 = null;
        // Callers should test boneFlags.indexedTailPosition to tell the two tail forms apart
        // rather than rely on this sentinel.
        int tailPositionIndex = -1;
        if (boneFlags.indexedTailPosition) {
            tailPositionIndex = PMXIndexReader.readIndex(boneIndexSize, inputStream);
        } else {
            tailPositionVec3 = PMXTypeReader.readVec3(inputStream);
        }
        // One shared inherit block is read when either the rotation or the translation bit is set,
        // and none when both are clear.
        InheritBone inheritBone = (!boneFlags.inheritRotation && !boneFlags.inheritTranslation) ? null : InheritBone.load(header, inputStream);
        BoneFixedAxis fixedAxis = boneFlags.fixedAxis ? BoneFixedAxis.load(inputStream) : null;
        BoneLocalCoOrdinate localCoOrdinate = boneFlags.localCoOrdinate ? BoneLocalCoOrdinate.load(inputStream) : null;
        BoneExternalParent externalParent = boneFlags.externalParentDeform ? BoneExternalParent.load(header, inputStream) : null;
        // IK is read last because it holds a variable number of links, and the record's remaining
        // bytes depend on it.
        BoneIK ik = boneFlags.inversekinematics ? BoneIK.load(header, inputStream) : null;
        return new PMXBoneData(boneNameLocal, boneNameUniversal, position, parentBoneIndex, layer, boneFlags, tailPositionVec3, tailPositionIndex, inheritBone, fixedAxis, localCoOrdinate, externalParent, ik);
    }

    /**
     * Bits 0 to 5 of two flag bytes. Bits 6 and 7 of each byte are never checked, and only some
     * flags change what load reads next.
     */
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class BoneFlags {
        //first byte
        private final boolean indexedTailPosition;
        private final boolean rotatable;
        private final boolean translatable;
        private final boolean isVisible;
        private final boolean enabled;
        private final boolean inversekinematics;
        //second byte
        private final boolean inheritRotation;
        private final boolean inheritTranslation;
        private final boolean fixedAxis;
        private final boolean localCoOrdinate;
        private final boolean physicsAfterDeform;
        private final boolean externalParentDeform;

        public static BoneFlags load(InputStream inputStream) throws IOException {
            // Java evaluates array initializers left to right, so buf[0] is always the first byte
            // read from the stream.
            byte[] buf = {PMXTypeReader.readFlag(inputStream), PMXTypeReader.readFlag(inputStream)};
            //first byte
            boolean indexedTailPosition = BitsUtil.bitCheck(buf[0], 0);
            // The flags from here through bit 4 are only stored. Bit 5 decides whether an IK block
            // is read.
            boolean rotatable = BitsUtil.bitCheck(buf[0], 1);
            boolean translatable = BitsUtil.bitCheck(buf[0], 2);
            boolean isVisible = BitsUtil.bitCheck(buf[0], 3);
            boolean enabled = BitsUtil.bitCheck(buf[0], 4);
            boolean inversekinematics = BitsUtil.bitCheck(buf[0], 5);
            //second byte
            boolean inheritRotation = BitsUtil.bitCheck(buf[1], 0);
            boolean inheritTranslation = BitsUtil.bitCheck(buf[1], 1);
            boolean fixedAxis = BitsUtil.bitCheck(buf[1], 2);
            boolean localCoOrdinate = BitsUtil.bitCheck(buf[1], 3);
            boolean physicsAfterDeform = BitsUtil.bitCheck(buf[1], 4);
            // physicsAfterDeform gates no read in this class. externalParentDeform adds one bone
            // index after the local coordinate block.
            boolean externalParentDeform = BitsUtil.bitCheck(buf[1], 5);
            return new BoneFlags(indexedTailPosition, rotatable, translatable, isVisible, enabled, inversekinematics, inheritRotation, inheritTranslation, fixedAxis, localCoOrdinate, physicsAfterDeform, externalParentDeform);
        }

        public BoneFlags(boolean indexedTailPosition, boolean rotatable, boolean translatable, boolean isVisible, boolean enabled, boolean inversekinematics, boolean inheritRotation, boolean inheritTranslation, boolean fixedAxis, boolean localCoOrdinate, boolean physicsAfterDeform, boolean externalParentDeform) {
            this.indexedTailPosition = indexedTailPosition;
            this.rotatable = rotatable;
            this.translatable = translatable;
            this.isVisible = isVisible;
            this.enabled = enabled;
            this.inversekinematics = inversekinematics;
            this.inheritRotation = inheritRotation;
            this.inheritTranslation = inheritTranslation;
            this.fixedAxis = fixedAxis;
            this.localCoOrdinate = localCoOrdinate;
            this.physicsAfterDeform = physicsAfterDeform;
            this.externalParentDeform = externalParentDeform;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class InheritBone {
        /**
         * Bone index read with the header's index width. The influence is stored as read, with no
         * range check.
         */
        private final int parentIndex;
        private final float parentInfluence;

        public static InheritBone load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
            int parentIndex = PMXIndexReader.readIndex(header.getGlobal().boneIndexSize, inputStream);
            float parentInfluence = PMXTypeReader.readFloat(inputStream);
            return new InheritBone(parentIndex, parentInfluence);
        }

        public InheritBone(int parentIndex, float parentInfluence) {
            this.parentIndex = parentIndex;
            this.parentInfluence = parentInfluence;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class BoneFixedAxis {
        /**
         * The axis is kept exactly as read. It is not normalized or checked for zero length.
         */
        private final Vector3f axisDirection;

        public static BoneFixedAxis load(InputStream inputStream) throws IOException {
            return new BoneFixedAxis(PMXTypeReader.readVec3(inputStream));
        }

        public BoneFixedAxis(Vector3f axisDirection) {
            this.axisDirection = axisDirection;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class BoneLocalCoOrdinate {
        /**
         * The two axes are stored as read. Nothing checks that they are unit length or
         * perpendicular.
         */
        private final Vector3f xVector;
        private final Vector3f yVector;

        public static BoneLocalCoOrdinate load(InputStream inputStream) throws IOException {
            Vector3f xVector = PMXTypeReader.readVec3(inputStream);
            Vector3f yVector = PMXTypeReader.readVec3(inputStream);
            return new BoneLocalCoOrdinate(xVector, yVector);
        }

        public BoneLocalCoOrdinate(Vector3f xVector, Vector3f yVector) {
            this.xVector = xVector;
            this.yVector = yVector;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class BoneExternalParent {
        /**
         * A single bone index sized by the header's bone index width, and nothing else.
         */
        private final int parentIndex;

        public static BoneExternalParent load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
            int parentIndex = PMXIndexReader.readIndex(header.getGlobal().boneIndexSize, inputStream);
            return new BoneExternalParent(parentIndex);
        }

        public BoneExternalParent(int parentIndex) {
            this.parentIndex = parentIndex;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class BoneIK {
        private final int targetIndex;
        private final int loopCount;
        private final float limitRadian;
        /**
         * After load, linkCount equals ikLinks.length, but the public constructor accepts any pair
         * without checking.
         */
        private final int linkCount;
        private final IKLink[] ikLinks;

        public static BoneIK load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
            int targetIndex = PMXIndexReader.readIndex(header.getGlobal().boneIndexSize, inputStream);
            int loopCount = PMXTypeReader.readInt(inputStream);
            float limitRadian = PMXTypeReader.readFloat(inputStream);
            int linkCount = PMXTypeReader.readInt(inputStream);
            // A negative count is rejected before any link is read. Zero gives an empty array and
            // reads no further bytes.
            if (linkCount < 0) {
                throw new IOException("Invalid IK link count: " + linkCount);
            }
            // The list grows one link at a time rather than being sized from linkCount. A huge
            // count therefore ends in an exception when the stream runs out, not in one large
            // allocation.
            List<IKLink> links = new ArrayList<>();
            for (int i = 0; i < linkCount; i++) {
                links.add(IKLink.load(header, inputStream));
            }
            // Passing a zero-length array makes toArray return a new array of exactly the list's
            // size.
            IKLink[] ikLinks = links.toArray(new IKLink[0]);
            return new BoneIK(targetIndex, loopCount, limitRadian, linkCount, ikLinks);
        }

        public BoneIK(int targetIndex, int loopCount, float limitRadian, int linkCount, IKLink[] ikLinks) {
            this.targetIndex = targetIndex;
            this.loopCount = loopCount;
            this.limitRadian = limitRadian;
            this.linkCount = linkCount;
            this.ikLinks = ikLinks;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class IKLink {
        /**
         * Each link is one bone index plus one limit byte, followed by two vectors only when that
         * byte is 1.
         */
        private final int boneIndex;
        private final boolean hasLimits;
        private final IKAngleLimit ikAngleLimit;

        public static IKLink load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
            int boneIndex = PMXIndexReader.readIndex(header.getGlobal().boneIndexSize, inputStream);
            // read() returns -1 at end of stream, which would otherwise be taken as "no limits"
            // instead of failing.
            int limitsFlag = inputStream.read();
            if (limitsFlag < 0) {
                throw new EOFException("Unexpected end of stream while reading IK link");
            }
            // Only the value 1 enables limits. Any other byte, for example 2, counts as no limits
            // and reads nothing more, so ikAngleLimit stays null.
            boolean hasLimits = limitsFlag == 1;
            IKAngleLimit ikAngleLimit = null;
            if (hasLimits) {
                ikAngleLimit = IKAngleLimit.load(inputStream);
            }
            return new IKLink(boneIndex, hasLimits, ikAngleLimit);
        }

        public IKLink(int boneIndex, boolean hasLimits, IKAngleLimit ikAngleLimit) {
            this.boneIndex = boneIndex;
            this.hasLimits = hasLimits;
            this.ikAngleLimit = ikAngleLimit;
        }
    }

    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class IKAngleLimit {
        /**
         * Per-axis minimum and maximum, read minimum first. Nothing checks that the minimum is at
         * most the maximum.
         */
        private final Vector3f limitMin;
        private final Vector3f limitMax;

        public static IKAngleLimit load(InputStream inputStream) throws IOException {
            Vector3f limitMin = PMXTypeReader.readVec3(inputStream);
            Vector3f limitMax = PMXTypeReader.readVec3(inputStream);
            return new IKAngleLimit(limitMin, limitMax);
        }

        public IKAngleLimit(Vector3f limitMin, Vector3f limitMax) {
            this.limitMin = limitMin;
            this.limitMax = limitMax;
        }
    }
}

/*
 * Tests the PMX loaders on byte sequences built with PMXBytes: the header in both encodings, each
 * weight deform inside a vertex, triangles, materials, bones, rigid bodies and soft bodies. It
 * also checks that bad type bytes, signatures and index sizes are rejected and that a truncated
 * stream fails. Most tests build a header first with header(), since each loader reads index
 * widths and text encoding from it; the globals passed there decide how many bytes every index in
 * the record takes.
 */
package com.dralavia.modelloader.pmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavia.modelloader.pmx.data.PMXBoneData;
import com.dralavia.modelloader.pmx.data.PMXHeader;
import com.dralavia.modelloader.pmx.data.PMXMaterialData;
import com.dralavia.modelloader.pmx.data.PMXRigidBodyData;
import com.dralavia.modelloader.pmx.data.PMXSoftBodyData;
import com.dralavia.modelloader.pmx.data.PMXSurfaceData;
import com.dralavia.modelloader.pmx.data.PMXVertexData;
import com.dralavia.modelloader.pmx.deform.BDEF1;
import com.dralavia.modelloader.pmx.deform.BDEF2;
import com.dralavia.modelloader.pmx.deform.BDEF4;
import com.dralavia.modelloader.pmx.deform.PMXBoneDeform;
import com.dralavia.modelloader.pmx.deform.PMXDeformType;
import com.dralavia.modelloader.pmx.deform.QDEF;
import com.dralavia.modelloader.pmx.deform.SDEF;
import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class PMXLoadTest {

    /**
     * Loads a UTF-16LE header whose globals are, in order: additional vec4 count, vertex, texture,
     * material, bone, morph and rigid body index sizes.
     */
    private static PMXHeader header(int... globals) throws Exception {
        // The count byte is globals.length + 1 because encoding byte 0 (UTF-16LE) is written ahead
        // of the given globals, so seven globals make the eight that Global requires.
        return PMXHeader.load(new PMXBytes().bytes('P', 'M', 'X', ' ').floats(2.0f).bytes(globals.length + 1, 0)
                .bytes(globals).text("模型", "model", "", "").stream());
    }

    @Test
    void readsHeaderInEitherEncoding() throws Exception {
        for (Charset charset : new Charset[] {StandardCharsets.UTF_16LE, StandardCharsets.UTF_8}) {
            InputStream in = new PMXBytes(charset).bytes('P', 'M', 'X', ' ').floats(2.1f)
                    .bytes(9, charset == StandardCharsets.UTF_8 ? 1 : 0, 2, 4, 2, 1, 2, 4, 1, 99)
                    .text("初音ミク", "Miku", "コメント", "comment").ints(42).stream();
            PMXHeader header = PMXHeader.load(in);
            PMXHeader.Global global = header.getGlobal();
            assertEquals(charset, global.getEncoding());
            assertEquals(2.1f, header.getVersion());
            assertEquals("初音ミク", header.getModelNameLocal());
            assertEquals("comment", header.getCommentUniversal());
            assertEquals(2, global.additionalVec4Count);
            assertEquals(4, global.vertexIndexSize);
            assertEquals(2, global.textureIndexSize);
            assertEquals(1, global.materialIndexSize);
            assertEquals(2, global.boneIndexSize);
            assertEquals(4, global.morphIndexSize);
            assertEquals(1, global.rigidbodyIndexSize);
            // The int written after the strings reads back as 42 only if load consumed exactly the
            // header's bytes, the unused ninth global included.
            assertEquals(42, PMXTypeReader.readInt(in));
        }
    }

    @Test
    void rejectsWhatIsNotAPMXHeader() {
        // First a wrong signature, then a correct one followed by encoding byte 2, which Global
        // rejects.
        assertThrows(PMXLoadException.class, () -> PMXHeader.load(new PMXBytes().bytes('P', 'm', 'd', 0).stream()));
        assertThrows(PMXLoadException.class, () -> PMXHeader.load(new PMXBytes().bytes('P', 'M', 'X', ' ').floats(2.0f)
                .bytes(8, 2, 0, 1, 1, 1, 1, 1, 1).stream()));
    }

    private static PMXBoneDeform loadDeform(PMXHeader header, Consumer<PMXBytes> deform) throws Exception {
        // Twelve floats precede the deform: 1, 2, 3 are checked as the position and 9, 8, 7, 6 as
        // the one additional vec4; the five floats between them are not checked.
        PMXBytes bytes = new PMXBytes().floats(1, 2, 3, 0, 1, 0, 0.5f, 0.25f, 9, 8, 7, 6);
        deform.accept(bytes);
        // edgeScale 0.75 is appended after the deform bytes, so it reads back only if the deform
        // consumed exactly its own bytes.
        PMXVertexData vertex = PMXVertexData.load(header, bytes.floats(0.75f).stream());
        assertEquals(new Vector3f(1, 2, 3), vertex.position);
        assertEquals(new Vector4f(9, 8, 7, 6), vertex.additionalVec4[0]);
        assertEquals(0.75f, vertex.edgeScale);
        return vertex.boneDeform;
    }

    @Test
    void loadsVertexWithEachDeformKind() throws Exception {
        // One additional vec4 and two-byte bone indices, so every deform index is written with
        // shorts.
        PMXHeader header = header(1, 1, 1, 1, 2, 1, 1);

        BDEF1 bdef1 = (BDEF1) loadDeform(header, b -> b.bytes(0).shorts(7));
        assertEquals(PMXDeformType.BDEF1, bdef1.getType());
        assertEquals(7, bdef1.index);

        // -1 written as a short comes back as -1 because bone indices are read signed.
        BDEF2 bdef2 = (BDEF2) loadDeform(header, b -> b.bytes(1).shorts(3, -1).floats(0.25f));
        assertEquals(PMXDeformType.BDEF2, bdef2.getType());
        assertEquals(3, bdef2.index1);
        assertEquals(-1, bdef2.index2);
        assertEquals(0.25f, bdef2.bone1Wight);

        BDEF4 bdef4 = (BDEF4) loadDeform(header, b -> b.bytes(2).shorts(1, 2, 3, 4).floats(0.1f, 0.2f, 0.3f, 0.4f));
        assertEquals(PMXDeformType.BDEF4, bdef4.getType());
        assertArrayEquals(new int[] {1, 2, 3, 4}, bdef4.index);
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, bdef4.boneWeights);

        // SDEF: indices 5 and 6, weight 0.6, then three vectors (1,1,1), (2,2,2), (3,3,3); c is
        // the first and r1 the third.
        SDEF sdef = (SDEF) loadDeform(header, b -> b.bytes(3).shorts(5, 6).floats(0.6f, 1, 1, 1, 2, 2, 2, 3, 3, 3));
        assertEquals(PMXDeformType.SDEF, sdef.getType());
        assertEquals(6, sdef.index2);
        assertEquals(0.6f, sdef.bone1Wight);
        assertEquals(new Vector3f(1, 1, 1), sdef.c);
        assertEquals(new Vector3f(3, 3, 3), sdef.r1);

        QDEF qdef = (QDEF) loadDeform(header, b -> b.bytes(4).shorts(8, 7, 6, 5).floats(0.4f, 0.3f, 0.2f, 0.1f));
        assertEquals(PMXDeformType.QDEF, qdef.getType());
        assertArrayEquals(new int[] {8, 7, 6, 5}, qdef.index);
        assertArrayEquals(new float[] {0.4f, 0.3f, 0.2f, 0.1f}, qdef.boneWeights);

        // Type byte 5 is past QDEF's ordinal 4, so no constant matches.
        assertThrows(PMXLoadException.class, () -> loadDeform(header, b -> b.bytes(5).shorts(1)));
    }

    @Test
    void loadsTriangleWithUnsignedVertexIndices() throws Exception {
        // Vertex indices two bytes wide are read unsigned, so 0xFFFF gives 65535 rather than -1.
        PMXSurfaceData face = PMXSurfaceData.load(header(0, 2, 1, 1, 1, 1, 1), new PMXBytes().shorts(0, 1, 0xFFFF).stream());
        assertEquals(new PMXSurfaceData(0, 1, 65535), face);
        // A vertex index width of 3 is rejected when the first index is read.
        assertThrows(PMXLoadException.class, () -> PMXSurfaceData.load(header(0, 3, 1, 1, 1, 1, 1), new PMXBytes().ints(0, 1, 2).stream()));
    }

    private static PMXBytes material(int blendMode, int toonReference) {
        // Of the eleven floats, the first four are the diffuse colour and the eighth, 5, is the
        // specular strength. Flags 0b10001 set bits 0 and 4, checked as noCull and hasEdge, with
        // groundShadow clear. Then come four floats, edge scale 1.5, texture index 3 and
        // environment index -1 as shorts, and the two caller-chosen bytes.
        return new PMXBytes().text("肌", "skin").floats(1, 0.5f, 0.5f, 1, 0, 0, 0, 5, 0.2f, 0.2f, 0.2f)
                .bytes(0b10001).floats(0, 0, 0, 1, 1.5f).shorts(3, -1).bytes(blendMode, toonReference);
    }

    @Test
    void loadsMaterialWithOwnOrSharedToon() throws Exception {
        // Texture index size 2, so the texture, environment and own-toon indices are shorts.
        PMXHeader header = header(0, 1, 2, 1, 1, 1, 1);
        // Toon reference 0 makes the toon value read at the texture index width, here the short
        // 300, followed by the metadata string and surface count 36.
        PMXMaterialData own = PMXMaterialData.load(header, material(2, 0).shorts(300).text("memo").ints(36).stream());
        assertEquals("肌", own.materialNameLocal);
        assertEquals(new Vector4f(1, 0.5f, 0.5f, 1), own.diffuseColour);
        assertEquals(5, own.specularStrength);
        assertTrue(own.drawingFlags.isNoCull());
        assertTrue(own.drawingFlags.isHasEdge());
        assertFalse(own.drawingFlags.isGroundShadow());
        assertEquals(1.5f, own.edgeScale);
        assertEquals(3, own.textureIndex);
        assertEquals(-1, own.environmentIndex);
        assertEquals(PMXMaterialData.EnvironmentBlendMode.ADDITIVE, own.environmentBlendMode);
        assertEquals(300, own.toonValue);
        assertEquals("memo", own.metaData);
        assertEquals(36, own.surfaceCount);

        // Toon reference 1 makes the toon value a single byte, 9.
        PMXMaterialData shared = PMXMaterialData.load(header, material(0, 1).bytes(9).text("").ints(6).stream());
        assertEquals(9, shared.toonValue);
        assertEquals(6, shared.surfaceCount);

        // Blend mode byte 4 makes the load throw.
        assertThrows(PMXLoadException.class, () -> PMXMaterialData.load(header, material(4, 1).bytes(9).text("").ints(6).stream()));
    }

    @Test
    void loadsBonesWithAndWithoutOptionalBlocks() throws Exception {
        // Two bones back to back in one stream: the first sets every optional block, the second
        // none. Parent 0xFFFF reads back as -1, and the layer is the int 1.
        PMXBytes bones = new PMXBytes()
                .text("足ＩＫ", "leg IK").floats(1, 2, 3).shorts(0xFFFF).ints(1)
                .bytes(0b100001, 0b101101).shorts(4)                // tail index, IK; inherit rotation, fixed axis, local, external
                .shorts(2).floats(0.5f)                              // inherit
                .floats(0, 1, 0)                                     // fixed axis
                .floats(1, 0, 0, 0, 0, 1)                            // local coordinate
                .shorts(6)                                           // external parent
                .shorts(5).ints(40).floats(2).ints(2)                // IK
                .shorts(3).bytes(1).floats(-3, 0, 0, -0.5f, 0, 0)    // limited link
                .shorts(2).bytes(0)                                  // free link
                .text("センター", "center").floats(0, 0, 0).shorts(0).ints(0).bytes(0, 0).floats(0, 1, 0);
        InputStream in = bones.stream();
        // Bone index size 2, so every bone index, IK target and link index is a short.
        PMXHeader header = header(0, 1, 1, 1, 2, 1, 1);

        PMXBoneData ik = PMXBoneData.load(header, in);
        assertEquals("足ＩＫ", ik.boneNameLocal);
        assertEquals(-1, ik.parentBoneIndex);
        assertEquals(1, ik.layer);
        assertEquals(4, ik.tailPositionIndex);
        // The first bone's tail is a bone index, so the vector form stays null; the second bone
        // shows the reverse, with index -1.
        assertNull(ik.tailPositionVec3);
        assertEquals(2, ik.inheritBone.getParentIndex());
        assertEquals(0.5f, ik.inheritBone.getParentInfluence());
        assertEquals(new Vector3f(0, 1, 0), ik.fixedAxis.getAxisDirection());
        assertEquals(new Vector3f(0, 0, 1), ik.localCoOrdinate.getYVector());
        assertEquals(6, ik.externalParent.getParentIndex());
        assertEquals(5, ik.ik.getTargetIndex());
        assertEquals(40, ik.ik.getLoopCount());
        assertEquals(2, ik.ik.getIkLinks().length);
        PMXBoneData.IKLink limited = ik.ik.getIkLinks()[0];
        assertEquals(3, limited.getBoneIndex());
        assertEquals(new Vector3f(-0.5f, 0, 0), limited.getIkAngleLimit().getLimitMax());
        // The second link's limit flag is 0, so no angle floats follow and its limit is null.
        assertFalse(ik.ik.getIkLinks()[1].isHasLimits());
        assertNull(ik.ik.getIkLinks()[1].getIkAngleLimit());

        // Loading the second bone from the same stream also checks that the first consumed exactly
        // its own bytes.
        PMXBoneData center = PMXBoneData.load(header, in);
        assertEquals("センター", center.boneNameLocal);
        assertEquals(0, center.parentBoneIndex);
        assertEquals(new Vector3f(0, 1, 0), center.tailPositionVec3);
        assertEquals(-1, center.tailPositionIndex);
        assertNull(center.inheritBone);
        assertNull(center.fixedAxis);
        assertNull(center.localCoOrdinate);
        assertNull(center.externalParent);
        assertNull(center.ik);

        // A stream may hand over fewer bytes than asked for in one read; the flags must still be whole.
        InputStream oneByteAtATime = new FilterInputStream(bones.stream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Capping each bulk read at one byte makes every multi-byte value arrive in
                // pieces.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
        assertEquals(ik, PMXBoneData.load(header, oneByteAtATime));
    }

    @Test
    void loadsRigidBody() throws Exception {
        PMXHeader header = header(0, 1, 1, 1, 2, 1, 1);
        // Bone index size 2, so related bone 3 is a short; shape byte 1 gives BOX, and the last
        // byte, 2, gives PHYSICS_AND_BONE.
        PMXRigidBodyData body = PMXRigidBodyData.load(header, rigidBody(1).stream());
        assertEquals("頭", body.getRigidBodyNameLocal());
        assertEquals(3, body.getRelatedBoneIndex());
        assertEquals(2, body.getGroupId());
        // The non-collision group keeps the short's signed value, -2, not 65534.
        assertEquals((short) 0xFFFE, body.getNonCollisionGroup());
        assertEquals(PMXRigidBodyData.ShapeType.BOX, body.getShapeType());
        assertEquals(new Vector3f(1, 2, 3), body.getShapeSize());
        // Rotation is the third vector of floats; the 0, 10, 0 between size and rotation is not
        // checked here.
        assertEquals(new Vector3f(0, 0, 1.5f), body.getShapeRotation());
        assertEquals(0.5f, body.getFrictionForce());
        assertEquals(PMXRigidBodyData.PhysicsMode.PHYSICS_AND_BONE, body.getPhysicsMode());

        // Shape byte 3 makes the load throw.
        assertThrows(PMXLoadException.class, () -> PMXRigidBodyData.load(header, rigidBody(3).stream()));
    }

    private static PMXBytes rigidBody(int shapeType) {
        return new PMXBytes().text("頭", "head").shorts(3).bytes(2).shorts(0xFFFE).bytes(shapeType)
                .floats(1, 2, 3, 0, 10, 0, 0, 0, 1.5f, 1, 0.5f, 0.5f, 0, 0.5f).bytes(2);
    }

    @Test
    void loadsSoftBody() throws Exception {
        // Vertex indices are two bytes, and material and rigid body indices one byte, which sets
        // the widths of the material index, anchor fields and pins below.
        PMXHeader header = header(0, 2, 1, 1, 1, 2, 1);
        PMXSoftBodyData body = PMXSoftBodyData.load(header, new PMXBytes()
                .text("布", "cloth").bytes(1, 4, 5).shorts(0x7FFF).bytes(0b101).ints(3, 2).floats(1.5f, 0.05f).ints(3)
                .floats(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18)
                .ints(10, 20, 30, 40, 50, 60, 70)
                .ints(1).bytes(2).shorts(0xFFFF).bytes(1)
                .ints(2).shorts(10, 11)
                .stream());
        assertEquals("布", body.getSoftBodyNameLocal());
        assertEquals(PMXSoftBodyData.ShapeType.ROPE, body.getShapeType());
        assertEquals(4, body.getMaterialIndex());
        assertEquals(5, body.getGroup());
        // Flags 0b101 set bits 0 and 2: bLink and linkCrossing, but not clusterCreation.
        assertTrue(body.getFlags().isBLink());
        assertFalse(body.getFlags().isClusterCreation());
        assertTrue(body.getFlags().isLinkCrossing());
        assertEquals(3, body.getBlinkCreateDistance());
        assertEquals(1.5f, body.getTotalMass());
        // Aerodynamics int 3 gives F_TWOSIDED.
        assertEquals(PMXSoftBodyData.AerodynamicsModel.F_TWOSIDED, body.getAerodynamicsModel());
        // Among the eighteen config floats, the twelfth is configAHR and the eighteenth
        // clusterSS_SPLT_CL; materialVST is the last of the seven ints.
        assertEquals(12, body.getConfigAHR());
        assertEquals(18, body.getClusterSS_SPLT_CL());
        assertEquals(70, body.getMaterialVST());
        assertEquals(1, body.getAnchorRigidBodies().length);
        assertEquals(2, body.getAnchorRigidBodies()[0].getRigidBodyIndex());
        // The anchor's vertex index 0xFFFF reads as 65535, since two-byte vertex indices are
        // unsigned.
        assertEquals(65535, body.getAnchorRigidBodies()[0].getVertexIndex());
        assertEquals(1, body.getAnchorRigidBodies()[0].getNearMode());
        assertArrayEquals(new int[] {10, 11}, body.getVertexPins());
    }

    @Test
    void failsOnStreamCutInsideAValue() throws Exception {
        PMXHeader header = header(0, 1, 1, 1, 1, 1, 1);
        // Eight bytes cover x and y, but z gets only two of its four bytes, so readBytes throws
        // EOFException.
        assertThrows(EOFException.class, () -> PMXVertexData.load(header, new PMXBytes().floats(1, 2).bytes(0, 0).stream()));
    }
}

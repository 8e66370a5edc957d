/*
 * Decodes one rigid-body record from a PMX stream into an immutable value object. load reads the
 * two names, bone index, collision group settings, shape, five physical coefficients and mode in a
 * fixed order, then hands them to the constructor. The header must already be loaded, because its
 * Global settings decide string decoding and index width. Shape or mode bytes outside their enum's
 * range are reported as PMXLoadException.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.joml.Vector3f;

/**
 * 刚体数据
 */
@EqualsAndHashCode @ToString
public class PMXRigidBodyData {
	
	/**
	 * Each call consumes one whole record and leaves the stream at the start of the next, so
	 * records must be read one after another in sequence.
	 */
	public static PMXRigidBodyData load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
		PMXHeader.Global global = header.getGlobal();
		
		Charset charset = global.getEncoding();
		// Both names use the header's charset: local first, then universal, matching the
		// constructor's argument order.
		String rigidBodyNameLocal = PMXTypeReader.readString(charset, inputStream);
		String rigidBodyNameUniversal = PMXTypeReader.readString(charset, inputStream);

		// How many bytes this reads depends on global.boneIndexSize.
		int relatedBoneIndex = PMXIndexReader.readIndex(global.boneIndexSize, inputStream);

		byte groupId = (byte) inputStream.read();
		short nonCollisionGroup = PMXTypeReader.readShort(inputStream);

		byte shapeTypeByte = (byte) inputStream.read();
		ShapeType shapeType;
		try {
			// The byte is used directly as an ordinal, so 0 gives SPHERE, 2 gives CAPSULE and 3
			// throws. Bytes above 127 turn negative after the cast and, like the -1 that read()
			// returns at end of stream, also land in the catch.
			shapeType = ShapeType.values()[shapeTypeByte];
		} catch (IndexOutOfBoundsException e) {
			throw new PMXLoadException("无法识别的ShapeType:" + shapeTypeByte);
		}
		// Size, position and rotation follow as three consecutive vectors in this order.
		Vector3f shapeSize = PMXTypeReader.readVec3(inputStream);
		Vector3f shapePosition = PMXTypeReader.readVec3(inputStream);
		Vector3f shapeRotation = PMXTypeReader.readVec3(inputStream);

		float mass = PMXTypeReader.readFloat(inputStream);
		float moveAttenuation = PMXTypeReader.readFloat(inputStream);
		float rotationDamping = PMXTypeReader.readFloat(inputStream);
		float repulsion = PMXTypeReader.readFloat(inputStream);
		float frictionForce = PMXTypeReader.readFloat(inputStream);

		byte physicsModeByte = (byte) inputStream.read();
		PhysicsMode physicsMode;
		try {
			// Same ordinal decoding as the shape: 0 FOLLOW_BONE, 1 PHYSICS, 2 PHYSICS_AND_BONE,
			// anything else a PMXLoadException.
			physicsMode = PhysicsMode.values()[physicsModeByte];
		} catch (IndexOutOfBoundsException e) {
			throw new PMXLoadException("无法识别的PhysicsMode:" + physicsModeByte);
		}

		return new PMXRigidBodyData(rigidBodyNameLocal, rigidBodyNameUniversal, 
				relatedBoneIndex, groupId, nonCollisionGroup, 
				shapeType, shapeSize, shapePosition, shapeRotation, 
				mass, moveAttenuation, rotationDamping, repulsion, frictionForce, 
				physicsMode);

	}

	/**
	 * 刚体形状类型
	 */
	public static enum ShapeType {
		/**
		 * Declaration order is the numeric code load decodes, so inserting or reordering constants
		 * would change how existing files are read.
		 */
		SPHERE, BOX, CAPSULE
	}

	/**
	 * 刚体物理操作模式
	 */
	public static enum PhysicsMode {
		FOLLOW_BONE, PHYSICS, PHYSICS_AND_BONE
	}
	
	private @Getter final String rigidBodyNameLocal, rigidBodyNameUniversal;
	private @Getter final int relatedBoneIndex;
	
	private @Getter final byte groupId;
	
	/**
	 * 使用与最终数量16的相反数即可<br>
	 * 例如像使用1号组没有碰撞检测，则将这个参数设为<br>
	 * 1111111111111110<br>
	 * 因为这值代表的是16个组，从前向后排列。<br>
	 * 如果想让2号组也无检测，则将上面的二进制数字全部变为1
	 */
	private @Getter final short nonCollisionGroup;
	
	private @Getter final ShapeType shapeType;
	/**
	 * The getters return these mutable vector instances themselves, so a change made through a
	 * getter alters this object.
	 */
	private @Getter final Vector3f shapeSize;
	private @Getter final Vector3f shapePosition;
	/**
	 * 请注意这是弧度角
	 */
	private @Getter final Vector3f shapeRotation;
	
	private @Getter final float mass;
	/**
	 * 移动衰减
	 */
	private @Getter final float moveAttenuation;
	/**
	 * 绕轴心点的旋转衰减
	 */
	private @Getter final float rotationDamping;
	private @Getter final float repulsion;
	private @Getter final float frictionForce;

	private @Getter final PhysicsMode physicsMode;

	public PMXRigidBodyData(
			String rigidBodyNameLocal, String rigidBodyNameUniversal,
			int relatedBoneIndex, 
			byte groupId, short nonCollisionGroup, 
			ShapeType shapeType, Vector3f shapeSize, Vector3f shapePosition, Vector3f shapeRotation, 
			float mass, float moveAttenuation, float rotationDamping, float repulsion, float frictionForce, 
			PhysicsMode physicsMode) {
		this.rigidBodyNameLocal = rigidBodyNameLocal;
		this.rigidBodyNameUniversal = rigidBodyNameUniversal;
		this.relatedBoneIndex = relatedBoneIndex;
		this.groupId = groupId;
		this.nonCollisionGroup = nonCollisionGroup;
		this.shapeType = shapeType;
		this.shapeSize = shapeSize;
		this.shapePosition = shapePosition;
		this.shapeRotation = shapeRotation;
		this.mass = mass;
		this.moveAttenuation = moveAttenuation;
		this.rotationDamping = rotationDamping;
		this.repulsion = repulsion;
		this.frictionForce = frictionForce;
		this.physicsMode = physicsMode;
	}

}

/*
 * Decodes one PMX vertex record: position, normal and UV, then as many extra Vec4 values as the
 * header specifies, a bone deform record whose layout PMXBDEFReader chooses, and finally the edge
 * scale. Lombok @Data adds equals, hashCode and toString over these fields.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.deform.PMXBDEFReader;
import com.dralavia.modelloader.pmx.deform.PMXBoneDeform;
import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.IOException;
import java.io.InputStream;

import lombok.Data;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * 顶点
 */
public @Data class PMXVertexData {
	public final Vector3f position;
	public final Vector3f normal;
	public final Vector2f uv;
	
	/**
	 * 可能是没有的
	 */
	public final Vector4f[] additionalVec4;

	/**
	 * BoneDeform抽象类，有关参数参考BoneType
	 */
	public final PMXBoneDeform boneDeform;

	public final float edgeScale;
	

	public static PMXVertexData load(PMXHeader header, InputStream inputStream) throws IOException, PMXLoadException {
		PMXHeader.Global global = header.getGlobal();
		byte additionalVec4Count = global.additionalVec4Count;

		Vector3f position = PMXTypeReader.readVec3(inputStream);
		Vector3f normal = PMXTypeReader.readVec3(inputStream);
		Vector2f uv = PMXTypeReader.readVec2(inputStream);

		// With a header count of zero the array is empty rather than null, so callers can loop
		// over it without a check.
		Vector4f[] additionalVec4 = new Vector4f[additionalVec4Count];
		for (int i = 0; i < additionalVec4Count; i++) {
			additionalVec4[i] = PMXTypeReader.readVec4(inputStream);
		}

		// Only the bone index width comes from the header; how many bones and weights are read is
		// decided inside PMXBDEFReader.
		PMXBoneDeform boneDeform = PMXBDEFReader.read(global.boneIndexSize, inputStream);

		float edgeScale = PMXTypeReader.readFloat(inputStream);

		return new PMXVertexData(position, normal, uv, additionalVec4, boneDeform, edgeScale);
	}

	public PMXVertexData(Vector3f position, Vector3f normal, Vector2f uv,
			Vector4f[] additionalVec4,
			PMXBoneDeform boneDeform,
			float edgeScale) {
		this.position = position;
		this.normal = normal;
		this.uv = uv;
		this.additionalVec4 = additionalVec4;
		this.boneDeform = boneDeform;
		this.edgeScale = edgeScale;
	}
}

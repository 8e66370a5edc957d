/*
 * Reads one triangular face as three vertex indices, A, B, then C, each with the byte width given
 * by vertexIndexSize in the already-loaded header.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;

import java.io.IOException;
import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * 面数据
 */
@AllArgsConstructor @EqualsAndHashCode @ToString
public class PMXSurfaceData {
	public @Getter final int vertexA;
	public @Getter final int vertexB;
	public @Getter final int vertexC;

	/**
	 * Read order fixes the vertex order of the face: the first index in the stream becomes
	 * vertexA.
	 */
	public static PMXSurfaceData load(PMXHeader header, InputStream inputStream) throws PMXLoadException, IOException {
		int indexA = PMXIndexReader.readVertexIndex(header.getGlobal().vertexIndexSize, inputStream);
		int indexB = PMXIndexReader.readVertexIndex(header.getGlobal().vertexIndexSize, inputStream);
		int indexC = PMXIndexReader.readVertexIndex(header.getGlobal().vertexIndexSize, inputStream);
		return new PMXSurfaceData(indexA, indexB, indexC);
	}
}

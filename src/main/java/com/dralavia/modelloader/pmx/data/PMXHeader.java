/*
 * Parses the PMX header: it checks the four-byte signature, reads the version, reads a
 * length-prefixed run of global bytes into Global, and then decodes four strings with the encoding
 * Global picked. load consumes exactly the header's bytes, so when it returns the stream is
 * positioned for the next reader. The Global it keeps supplies the text encoding and the index
 * widths that every later loader takes from the header. Lombok supplies getters, toString and
 * value equality over all fields, Global included.
 */
package com.dralavia.modelloader.pmx.data;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * 文件头
 */
@Getter
@ToString
@EqualsAndHashCode
public class PMXHeader {
    private static final byte[] SIGNATURE = {0x50, 0x4D, 0x58, 0x20}; // "PMX "

    private final float version;
    private final Global global;
    private final String modelNameLocal;
    private final String modelNameUniversal;
    private final String commentLocal;
    private final String commentUniversal;

    /**
     * Reads the header from the start of the file and leaves the stream at the vertex section.
     */
    public static PMXHeader load(InputStream inputStream) throws IOException, PMXLoadException {
        // readNBytes returns fewer bytes on a short stream, so a file of under four bytes fails
        // the comparison and raises PMXLoadException rather than EOFException.
        byte[] signature = inputStream.readNBytes(SIGNATURE.length);
        if (!Arrays.equals(signature, SIGNATURE)) {
            throw new PMXLoadException("不是PMX文件, 签名:" + Arrays.toString(signature));
        }
        float version = PMXTypeReader.readFloat(inputStream);
        // The count byte is read unsigned, so 0x88 gives 136 bytes instead of a negative array
        // size; a count under 8 is still read in full and then rejected by Global.
        byte[] globals = new byte[Byte.toUnsignedInt(PMXTypeReader.readFlag(inputStream))];
        for (int i = 0; i < globals.length; i++) {
            globals[i] = PMXTypeReader.readFlag(inputStream);
        }
        Global global = new Global(globals);
        Charset encoding = global.getEncoding();
        String modelNameLocal = PMXTypeReader.readString(encoding, inputStream);
        String modelNameUniversal = PMXTypeReader.readString(encoding, inputStream);
        String commentLocal = PMXTypeReader.readString(encoding, inputStream);
        String commentUniversal = PMXTypeReader.readString(encoding, inputStream);
        return new PMXHeader(version, global, modelNameLocal, modelNameUniversal, commentLocal, commentUniversal);
    }

    public PMXHeader(float version, Global global, String modelNameLocal, String modelNameUniversal, String commentLocal, String commentUniversal) {
        this.version = version;
        this.global = global;
        this.modelNameLocal = modelNameLocal;
        this.modelNameUniversal = modelNameUniversal;
        this.commentLocal = commentLocal;
        this.commentUniversal = commentUniversal;
    }

    /**
     * The header's global bytes: the first eight, in file order, are read; any after them are not
     * kept.
     */
    @ToString
    @EqualsAndHashCode
    public static class Global {
        @Getter
        private final Charset encoding;
        public final byte additionalVec4Count;
        /**
         * Index sizes are kept as raw byte widths; PMXIndexReader accepts only 1, 2 or 4 and
         * throws on anything else when an index is read, not here.
         */
        public final byte vertexIndexSize;
        public final byte textureIndexSize;
        public final byte materialIndexSize;
        public final byte boneIndexSize;
        public final byte morphIndexSize;
        public final byte rigidbodyIndexSize;

        public Global(byte[] globals) throws PMXLoadException {
            if (globals.length < 8) {
                throw new PMXLoadException("不可识别的Global数量:" + globals.length);
            }
            // Byte 0 is the text encoding: 0 is UTF-16LE, 1 is UTF-8.
            if (globals[0] == 0) {
                this.encoding = StandardCharsets.UTF_16LE;
            } else if (globals[0] == 1) {
                this.encoding = StandardCharsets.UTF_8;
            } else {
                // Any other byte, such as 2, is rejected here, before the strings are read.
                throw new PMXLoadException("不可识别的Encoding:" + globals[0]);
            }
            this.additionalVec4Count = globals[1];
            this.vertexIndexSize = globals[2];
            this.textureIndexSize = globals[3];
            this.materialIndexSize = globals[4];
            this.boneIndexSize = globals[5];
            this.morphIndexSize = globals[6];
            this.rigidbodyIndexSize = globals[7];
        }
    }
}

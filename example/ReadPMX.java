/*
 * Dumps a PMX model file to standard output. The header is loaded first because its encoding and
 * index sizes govern every later read. Then, section by section, an int count is read and that
 * many records are loaded and printed. All loaders share the one buffered stream, whose position
 * is the only state passed between them, so the sections must be read in file order and each
 * record read whole. A PMXLoadException ends the program with exit status 1, while I/O errors,
 * including a file cut short, propagate out of main.
 */
import com.dralavia.modelloader.pmx.data.PMXBoneData;
import com.dralavia.modelloader.pmx.data.PMXHeader;
import com.dralavia.modelloader.pmx.data.PMXMaterialData;
import com.dralavia.modelloader.pmx.data.PMXSurfaceData;
import com.dralavia.modelloader.pmx.data.PMXVertexData;
import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Reads the PMX file named by its argument in file order, up to its bones (the morphs after them
 * have no loader here), and prints each section's count and records.
 */
public class ReadPMX {
    public static void main(String[] args) throws IOException {
        // Buffering matters because the loaders read one to four bytes at a time;
        // try-with-resources closes the file before the catch block below runs.
        try (InputStream in = new BufferedInputStream(new FileInputStream(args[0]))) {
            PMXHeader header = PMXHeader.load(in);
            System.out.println("model: " + header.getModelNameLocal() + " / " + header.getModelNameUniversal());

            int count = PMXTypeReader.readInt(in);
            System.out.println("vertices: " + count);
            for (int i = 0; i < count; i++) {
                PMXVertexData vertex = PMXVertexData.load(header, in);
                System.out.println("  " + vertex.position.toString(new DecimalFormat("0.##")) + " " + vertex.boneDeform.getType());
            }

            // The count is of vertex indices, three to a triangle.
            count = PMXTypeReader.readInt(in) / 3;
            System.out.println("triangles: " + count);
            for (int i = 0; i < count; i++) {
                PMXSurfaceData face = PMXSurfaceData.load(header, in);
                System.out.println("  " + face.getVertexA() + " " + face.getVertexB() + " " + face.getVertexC());
            }

            count = PMXTypeReader.readInt(in);
            System.out.println("textures: " + count);
            for (int i = 0; i < count; i++) {
                // Texture entries are bare strings with no loader class, decoded with the header's
                // encoding.
                System.out.println("  " + PMXTypeReader.readString(header.getGlobal().getEncoding(), in));
            }

            count = PMXTypeReader.readInt(in);
            System.out.println("materials: " + count);
            for (int i = 0; i < count; i++) {
                PMXMaterialData material = PMXMaterialData.load(header, in);
                System.out.println("  " + material.materialNameLocal + " texture " + material.textureIndex);
            }

            count = PMXTypeReader.readInt(in);
            System.out.println("bones: " + count);
            for (int i = 0; i < count; i++) {
                PMXBoneData bone = PMXBoneData.load(header, in);
                // A bone has an IK block only when ik is non-null, so the marker shows which bones
                // are IK.
                System.out.println("  " + bone.boneNameLocal + " parent " + bone.parentBoneIndex + (bone.ik != null ? " IK" : ""));
            }
        } catch (PMXLoadException e) {
            System.err.println("not a readable PMX file: " + e.getReason());
            System.exit(1);
        }
    }
}

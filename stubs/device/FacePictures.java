// Draws the face pictures that tests hand to the camera stand-in (ShadowImageCapture): a camera
// can't be had here, so the "person" in front of it is a drawn picture. Two people of different
// geometry: face_a.jpg (face_a2.jpg is another shot of the same person) and face_b.jpg.
// Run from the repository root: java stubs/device/FacePictures.java src/test/resources/faces
package stubs.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class FacePictures {
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/test/resources/faces");
        dir.mkdirs();

        // A: round face, light background, eyes at 40% of the face's height, small mouth;
        // face_a2.jpg is a second shot of A, farther from the camera and off centre.
        write(personA(0, 0, 1.0), new File(dir, "face_a.jpg"));
        write(personA(-30, 20, 0.85), new File(dir, "face_a2.jpg"));

        Graphics2D g;

        // B: long narrow face under dark hair, dark background, eyes wide apart, wide mouth.
        BufferedImage b = canvas(new Color(52, 60, 92));
        g = b.createGraphics();
        g.setColor(new Color(188, 128, 96));
        g.fillOval(115, 105, 250, 430);
        g.setColor(new Color(35, 28, 24));
        g.fillArc(105, 95, 270, 200, 0, 180);
        g.setColor(new Color(20, 20, 20));
        g.fillOval(152, 290, 36, 20);
        g.fillOval(292, 290, 36, 20);
        g.setColor(new Color(80, 24, 30));
        g.fillOval(175, 460, 130, 20);
        g.dispose();
        write(b, new File(dir, "face_b.jpg"));
    }

    private static BufferedImage personA(int dx, int dy, double scale) {
        BufferedImage a = canvas(new Color(232, 234, 238));
        Graphics2D g = a.createGraphics();
        g.translate(240 + dx, 330 + dy);
        g.scale(scale, scale);
        g.setColor(new Color(226, 178, 146));
        g.fillOval(-150, -195, 300, 390);
        g.setColor(new Color(45, 35, 35));
        g.fillOval(-77, -53, 44, 26);
        g.fillOval(33, -53, 44, 26);
        g.setColor(new Color(88, 28, 36));
        g.fillOval(-45, 97, 90, 26);
        g.dispose();
        return a;
    }

    private static BufferedImage canvas(Color background) {
        BufferedImage img = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    private static void write(BufferedImage img, File file) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
    }
}

/*
 * Stand-in for the distribution server's issue store: one sample issue read from its folder under
 * stubs/server/data/issues/ (issue.json with the issue-list facts, metadata.xml template, page images, links
 * file, HTML overlay; the template's ads are filled from the ads server). At start it gets a random key and IVs; its archive (tar of the content files) and its
 * metadata XML are encrypted with AES/CBC/NoPadding, and the key is wrapped with the app key as the app unwraps it.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

final class SampleIssue {
    /** A name VariantConfigurator always lists, whatever the screen. */
    static final String VARIANT = "android_webp_1080";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String guid;
    final String productTag;
    final boolean free;
    final byte[] archive;
    final byte[] metadata;
    final byte[] cover;
    private final JsonObject mFacts;
    private final String mCoverFormat;
    private final int mCoverWidth;
    private final int mCoverHeight;
    private final String mWrappedKey;
    private final String mIv = randomHex(16);
    private final String mSourceIv = randomHex(16);

    SampleIssue(File dir, String appKey, Map<String, String> adValues) throws IOException, GeneralSecurityException {
        mFacts = StandInServer.GSON.fromJson(read(new File(dir, "issue.json")), JsonObject.class);
        free = mFacts.remove("free").getAsBoolean();
        File coverFile = new File(dir, mFacts.remove("cover").getAsString());
        guid = mFacts.get("guid").getAsString();
        productTag = mFacts.get("product_tag").getAsString();

        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        mWrappedKey = hex(aes(key, unhex(appKey), mIv));
        archive = aes(tar(dir), key, mSourceIv);
        metadata = aes(padded(metadataXml(dir, adValues)), key, mSourceIv);

        cover = Files.readAllBytes(coverFile.toPath());
        mCoverFormat = coverFile.getName().substring(coverFile.getName().lastIndexOf('.') + 1);
        BufferedImage image = ImageIO.read(coverFile);
        mCoverWidth = image.getWidth();
        mCoverHeight = image.getHeight();
    }

    /** The identifiers of the products that sell this issue: single, bundle and subscriptions. */
    List<String> productIds() {
        List<String> ids = new ArrayList<>();
        JsonObject products = mFacts.getAsJsonObject("iap_products");
        for (String name : new String[] { "single_product_id", "bundle_product" }) {
            if (products.has(name)) {
                ids.add(products.get(name).getAsString());
            }
        }
        if (products.has("subscription_products")) {
            for (JsonElement subscription : products.getAsJsonArray("subscription_products")) {
                ids.add(subscription.getAsJsonObject().get("identifier").getAsString());
            }
        }
        return ids;
    }

    String coverPath() {
        return "/covers/" + guid + "." + mCoverFormat;
    }

    /** The issue as the list (P2) gives it; the keys only when the requester may read it. */
    JsonObject listEntry(boolean entitled) {
        JsonObject entry = mFacts.deepCopy();
        JsonObject covers = new JsonObject();
        JsonObject coverImage = image(false);
        coverImage.addProperty("image_format", mCoverFormat);
        covers.add("cover", coverImage);
        entry.add("covers", covers);

        String base = StandInServer.BASE_URL + "/issues/" + guid;
        JsonObject variant = new JsonObject();
        variant.addProperty("archive_url", base + "/archive");
        variant.addProperty("archive_size", archive.length);
        variant.addProperty("metadata_url", base + "/metadata");
        variant.addProperty("metadata_size", metadata.length);
        variant.add("large_cover", image(true));
        variant.add("thumbnail", image(true));
        if (entitled) {
            variant.addProperty("key", mWrappedKey);
            variant.addProperty("iv", mIv);
            variant.addProperty("source_iv", mSourceIv);
        }
        JsonObject variants = new JsonObject();
        variants.add(VARIANT, variant);
        entry.add("all_variants", variants);
        return entry;
    }

    private JsonObject image(boolean withSize) {
        JsonObject image = new JsonObject();
        image.addProperty("url", StandInServer.BASE_URL + coverPath());
        image.addProperty("width", mCoverWidth);
        image.addProperty("height", mCoverHeight);
        if (withSize) {
            image.addProperty("size", cover.length);
        }
        return image;
    }

    /** The metadata template with ${name} filled from the issue facts, version_state and the ads' url and size. */
    private String metadataXml(File dir, Map<String, String> adValues) throws IOException {
        String xml = read(new File(dir, "metadata.xml")).replace("${variant}", VARIANT);
        JsonObject values = mFacts.deepCopy();
        for (Map.Entry<String, String> e : adValues.entrySet()) {
            values.addProperty(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> e : mFacts.getAsJsonObject("version_state").entrySet()) {
            values.add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                String value = e.getValue().getAsString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
                xml = xml.replace("${" + e.getKey() + "}", value);
            }
        }
        return xml;
    }

    /** A tar of every file in the folder but issue.json and metadata.xml, named by relative path. */
    private static byte[] tar(File dir) throws IOException {
        Path root = dir.toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
             Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (name.equals("issue.json") || name.equals("metadata.xml")) {
                    continue;
                }
                tar.putArchiveEntry(new TarArchiveEntry(file.toFile(), name));
                Files.copy(file, tar);
                tar.closeArchiveEntry();
            }
        }
        return out.toByteArray();
    }

    /** UTF-8 bytes with trailing spaces up to a multiple of 16, as NoPadding needs. */
    private static byte[] padded(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[(bytes.length + 15) / 16 * 16];
        Arrays.fill(result, (byte) ' ');
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    private static byte[] aes(byte[] data, byte[] key, String ivHex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(unhex(ivHex)));
        return cipher.doFinal(data);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return hex(data);
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}

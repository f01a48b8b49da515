/*
 * STAND-IN for the device's package manager where it reads the signers of a downloaded APK, and for
 * the signature an installed app carries. Robolectric 4.18.1 parses the archive with Android's own
 * parser, but its signature check stops on the JDK (it reaches java.nio.DirectByteBuffer, which the
 * JDK keeps private), and its installed app has no signer. This shadow lets that parser read the
 * package, code and version, and takes the signers from the APK's JAR signature, which the JDK
 * verifies against each entry; signInstalled gives the installed app the certificate of the
 * keystore its builds are signed with. Used through @Config(shadows = ArchivePackageManager.class).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
	@Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
		if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
		try (JarFile jar = new JarFile(path, true)) {
			// Every entry outside META-INF must be read whole, so the JDK checks its digest, and
			// carry the same signers; an unsigned or mixed archive gives no info.
			Set<Certificate> signers = null;
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
				try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
				Set<Certificate> these = entry.getCertificates() == null ? Set.of() : Set.of(entry.getCertificates());
				if (these.isEmpty() || signers != null && !signers.equals(these)) return null;
				signers = these;
			}
			if (signers == null) return null;
			info.signingInfo = signing(new ArrayList<>(signers));
			return info;
		} catch (Exception notSigned) { return null; }
	}

	/** Gives the installed app the first certificate of the PKCS12 keystore its builds are signed with. */
	public static void signInstalled(Context context, Path keystore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) { store.load(in, password.toCharArray()); }
		Certificate certificate = store.getCertificate(store.aliases().nextElement());
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing(List.of(certificate));
	}

	static SigningInfo signing(List<Certificate> certificates) throws Exception {
		List<Signature> signatures = new ArrayList<>();
		for (Certificate certificate : certificates) signatures.add(new Signature(certificate.getEncoded()));
		// 1 is the JAR signature scheme.
		return new SigningInfo(1, signatures, null, null);
	}
}

/*
 * Makes sure the LWJGL, OpenAL and JInput native libraries are reachable, picking 32- or 64-bit
 * names from the JVM's data model. It first tries System.loadLibrary on the normal library path.
 * If that fails, it copies the bundled DLLs to a DLL_MBMT folder under the temp directory and adds
 * that folder to the native search path. Any other data model loads nothing.
 */
package custommusic.dll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.swing.JOptionPane;

import util.Tools;

public class Loader {
	
	private static final String LWJGL = "lwjgl", LWJGL64 = "lwjgl64";
	private static final String OPENAL32 = "OpenAL32", OPENAL64 = "OpenAL64";
	private static final String JINPUTDX8 = "jinput-dx8", JINPUTDX864 = "jinput-dx8_64";
	private static final String JINPUTRAW = "jinput-raw", JINPUTRAW64 = "jinput-raw_64";
	
	// Falls back to extracting the bundled DLLs when they are not on the library path
	static {
		String arch = System.getProperty("sun.arch.data.model");
		if(arch.equals("32")) {
			try {
				System.loadLibrary(LWJGL);
				System.loadLibrary(OPENAL32);
				System.loadLibrary(JINPUTDX8);
				System.loadLibrary(JINPUTRAW);
			} catch(UnsatisfiedLinkError e) {
				loadFromJar32();
			}
		} else if(arch.equals("64")) {
			try {
				System.loadLibrary(LWJGL64);
				System.loadLibrary(OPENAL64);
				System.loadLibrary(JINPUTDX864);
				System.loadLibrary(JINPUTRAW64);
			} catch(UnsatisfiedLinkError e) {
				loadFromJar64();
			}
		}
	}
	
	private static void loadFromJar32() {
		String path = "DLL_MBMT";
		loadLib(path, LWJGL);
		loadLib(path, OPENAL32);
		loadLib(path, JINPUTDX8);
		loadLib(path, JINPUTRAW);
		try {
			// This only makes the extracted folder searchable. Nothing here loads the libraries
			// afterwards.
			addDir(System.getProperty("java.io.tmpdir") + "/" + path + "/");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void loadFromJar64() {
		String path = "DLL_MBMT";
		loadLib(path, LWJGL64);
		loadLib(path, OPENAL64);
		loadLib(path, JINPUTDX864);
		loadLib(path, JINPUTRAW64);
		try {
			addDir(System.getProperty("java.io.tmpdir") + "/" + path + "/");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Appends the directory to the class loader's cached native search paths via reflection
	public static void addDir(String s) throws IOException {
		try {
			Field field = ClassLoader.class.getDeclaredField("usr_paths");
			field.setAccessible(true);
			String[] paths = (String[]) field.get(null);
			for(int i = 0; i < paths.length; ++i) if(s.equals(paths[i])) return;
			String[] tmp = new String[paths.length + 1];
			System.arraycopy(paths, 0, tmp, 0, paths.length);
			tmp[paths.length] = s;
			field.set(null, tmp);
			System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + s);
		} catch(IllegalAccessException e) {
			// Reflection failures are turned into IOException, which both callers print and then
			// ignore.
			throw new IOException("Failed to get permissions to set library path");
		} catch(NoSuchFieldException e) {
			throw new IOException("Failed to get field handle to set library path");
		}
	}

	private static void loadLib(String path, String name) {
		name = name + (".dll");
		try {
			// The name is relative, so the DLL is looked up next to this class in the
			// custommusic/dll resource folder.
			InputStream in = Loader.class.getResourceAsStream(name);
			if(in == null) throw new Exception("Could not load resource " + name);
			File fileOut = new File(System.getProperty("java.io.tmpdir") + "/" + path + "/" + name);
			// An existing copy is deleted and rewritten. Otherwise the parent folders are created
			// first so the output stream can open.
			if(!fileOut.exists()) fileOut.getParentFile().mkdirs();
			else fileOut.delete();
			OutputStream out = new FileOutputStream(fileOut);
			Tools.copy(in,out);
			out.close();
			in.close();
		} catch(Exception e) {
			// Any extraction failure shows the error and ends the whole program.
			JOptionPane.showMessageDialog(null, e, "DLL Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
}

/*
 * Turns objects into Java-serialization bytes and back. Reading goes through Tomcat's
 * CustomObjectInputStream with the stored class loader, log, class-name pattern and warn flag. The
 * setters must therefore be called before deserialize for their values to apply.
 */
package zodiac.cluster.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Pattern;

import org.apache.catalina.util.CustomObjectInputStream;
import org.apache.juli.logging.Log;

/**
 * session attribute 를 직렬화한다. 역직렬화는 webapp 의 ClassLoader 로 클래스를 찾고,
 * manager 의 sessionAttributeValueClassNameFilter 가 있으면 그에 맞는 클래스만 읽는다.
 */
public class SerializeHelper {
	/**
	 * Stays null until setClassLoader is called, and is handed unchanged to each input stream that
	 * deserialize opens.
	 */
	private ClassLoader classLoader;
	private Log log;
	private Pattern allowedClassNamePattern;
	private boolean warnOnFailure;

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setClassNameFilter(Log log, Pattern allowedClassNamePattern, boolean warnOnFailure) {
		this.log = log;
		this.allowedClassNamePattern = allowedClassNamePattern;
		this.warnOnFailure = warnOnFailure;
	}

	public byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the object stream before toByteArray flushes its buffered block data, so the
		// returned array holds the complete stream.
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(obj);
		}
		return bos.toByteArray();
	}

	public Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(data), classLoader, log,
				allowedClassNamePattern, warnOnFailure)) {
			return in.readObject();
		}
	}
}

package zodiac.cluster.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.catalina.util.CustomObjectInputStream;

/**
 * session attribute 를 직렬화한다. 역직렬화는 webapp 의 ClassLoader 로 클래스를 찾는다.
 */
public class SerializeHelper {
	private ClassLoader classLoader;

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(obj);
		}
		return bos.toByteArray();
	}

	public Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(data), classLoader)) {
			return in.readObject();
		}
	}
}

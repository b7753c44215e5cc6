/*
 * Reflection helpers for teardown: getFieldsOfType selects fields by declared type, and
 * releaseFields uses it to destroy Destroyable members.
 */
package tdg.ru.canbus.lancia.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ResourceReleaser {
	// invokes a "destroy" method on every non-null Destroyable field of the object
	public static void releaseFields(Object obj) {
		Field[] fields = getFieldsOfType(obj.getClass(), Destroyable.class);
		Method m;
		Object val;
		for (Field f : fields) {
			// A failure on one field is printed and the loop moves on to the next field.
			try {
				f.setAccessible(true);
				val = f.get(obj);
				if (val != null) {
					m = val.getClass().getMethod("destroy");
					m.invoke(val);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static Field[] getFieldsOfType(Class<?> owner, Class<?> type) {
		ArrayList<Field> candidates = new ArrayList<Field>();
		// getDeclaredFields covers only the class itself, so fields inherited from superclasses
		// are not released; static fields are included.
		for (Field f : owner.getDeclaredFields()) {
			if (type.isAssignableFrom(f.getType())) {
				candidates.add(f);
			}
		}
		
		return candidates.toArray(new Field[candidates.size()]);
	}
}

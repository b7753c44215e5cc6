/*
 * Implemented by holders that free resources in destroy(), which ResourceReleaser invokes
 * reflectively.
 */
package tdg.ru.canbus.lancia.common;

public interface Destroyable {
	void destroy();
}

/*
 * Runtime-retained class annotation giving the layout resource to inflate and an optional toolbar
 * title resource.
 */
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The content layout of an activity or dialog and its optional toolbar title, read by reflection when the screen is
 * created. A title of 0 means none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityLayout {
	int contentViewId();

	int toolbarTitle() default 0;
}

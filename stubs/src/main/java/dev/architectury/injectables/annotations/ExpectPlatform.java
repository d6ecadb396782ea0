// Stand-in for Architectury's @ExpectPlatform (Architectury is not served by any reachable registry).
package dev.architectury.injectables.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExpectPlatform {
}

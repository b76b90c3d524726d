/**
 * Parameters in this package are non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.client.vault;

import javax.annotation.ParametersAreNonnullByDefault;

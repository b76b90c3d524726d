/**
 * Marks parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.client.vault.hashicorp;

import javax.annotation.ParametersAreNonnullByDefault;

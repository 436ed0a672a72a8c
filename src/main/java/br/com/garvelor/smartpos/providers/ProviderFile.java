/*
 * FileProvider subclass that adds nothing, giving the app its own provider class.
 */
package br.com.garvelor.smartpos.providers;

import androidx.core.content.FileProvider;

public class ProviderFile extends FileProvider {
}

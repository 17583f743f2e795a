/*
 * Creates the database connection as a bean: an SQLite database at data.db in the container's data
 * directory, connected before it is returned.
 */
package itx.erp.factory;

import itx.erp.ErpObjectContainer;

import belnorix.container.BeanFactory;
import belnorix.db.sqlite.SqlLiteConnection;

public class DbFactory implements BeanFactory {

  @Override
  public Object createObject() throws Exception {

    String datadir = ErpObjectContainer.getInstance().getDataDir();

    SqlLiteConnection con = new SqlLiteConnection();
    con.setPath(datadir + "/data.db");
    con.connect();
    return con;
  }

}

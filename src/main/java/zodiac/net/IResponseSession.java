/*
 * Contract for a session that answers requests by uuid, sends data, issues numbered requests and
 * stores peer info; TcpNet implements it.
 */
package zodiac.net;

import argo.common.data.value.MapValue;

import zodiac.data.TmData;

public abstract interface IResponseSession
{
  public abstract boolean reponse(long uuid, MapValue value);

  public abstract boolean reponse(long uuid, TmData data);

  public abstract void setInfo(MapValue value);

  public abstract boolean send(TmData data);

  public abstract long request(int cmd, MapValue arg);
}

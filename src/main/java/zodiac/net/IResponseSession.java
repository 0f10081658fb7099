package zodiac.net;

import argo.common.data.value.MapValue;

import zodiac.data.TmData;

public abstract interface IResponseSession
{
  public abstract boolean reponse(long paramLong, MapValue paramMapValue);

  public abstract boolean reponse(long paramLong, TmData paramTmData);

  public abstract void setInfo(MapValue paramMapValue);

  public abstract boolean send(TmData paramTmData);

  public abstract long request(int paramInt, MapValue paramMapValue);
}

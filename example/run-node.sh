#!/usr/bin/env bash
# Starts one Zodiac node in a real Tomcat 9 (catalina.sh run), with the example webapp as ROOT.
# usage: example/run-node.sh NAME HTTP_PORT embedded|standalone|ess PRIMARY_PORT SECONDARY_PORT
#   embedded: the node's session server listens on PRIMARY_PORT, its peer's on SECONDARY_PORT
#   standalone, ess: PRIMARY_PORT and SECONDARY_PORT are the session servers (embedded nodes) to use
# The node's CATALINA_BASE is target/nodes/NAME; its shutdown port is HTTP_PORT + 1000.
set -euo pipefail
[ $# -eq 5 ] || { sed -n '3,6s/^# //p' "$0"; exit 2; }
NAME=$1 HTTP=$2 MODE=$3 PRIMARY=$4 SECONDARY=$5
case $MODE in
  embedded) MANAGER=zodiac.cluster.ZodiacManager EMBEDDED=true ;;
  standalone) MANAGER=zodiac.cluster.ZodiacManager EMBEDDED=false ;;
  ess) MANAGER=zodiac.cluster.ZodiacEssManager EMBEDDED=false ;;
  *) echo "unknown mode: $MODE" >&2; exit 2 ;;
esac
ROOT=$(cd "$(dirname "$0")/.." && pwd)
TOMCAT=9.0.98
export CATALINA_HOME=$ROOT/target/tomcat/apache-tomcat-$TOMCAT
export CATALINA_BASE=$ROOT/target/nodes/$NAME
cd "$ROOT"
[ -f target/zodiac-1.3.jar ] || mvn -B -q package -DskipTests
[ -d "$CATALINA_HOME" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
  -Dartifact=org.apache.tomcat:tomcat:$TOMCAT:zip -DoutputDirectory=target/tomcat
rm -rf "$CATALINA_BASE"
mkdir -p "$CATALINA_BASE"/{conf,lib,logs,temp,work,webapps}
cp "$CATALINA_HOME"/conf/{web.xml,logging.properties} "$CATALINA_BASE/conf/"
cp target/zodiac-1.3.jar "$CATALINA_BASE/lib/"
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DincludeScope=runtime -DoutputDirectory="$CATALINA_BASE/lib"
cp -r example/webapp "$CATALINA_BASE/webapps/ROOT"
cat > "$CATALINA_BASE/conf/server.xml" <<EOF
<Server port="$((HTTP + 1000))" shutdown="SHUTDOWN">
  <Service name="Catalina">
    <Connector address="127.0.0.1" port="$HTTP" protocol="HTTP/1.1"/>
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" autoDeploy="false"/>
    </Engine>
  </Service>
</Server>
EOF
cat > "$CATALINA_BASE/conf/context.xml" <<EOF
<Context>
  <Manager className="$MANAGER"/>
  <Valve className="zodiac.cluster.ZodiacValve"/>
</Context>
EOF
cat > "$CATALINA_BASE/conf/session.conf" <<EOF
server.name=$NAME
server.embedded=$EMBEDDED
primary.host=127.0.0.1
primary.port=$PRIMARY
secondary.host=127.0.0.1
secondary.port=$SECONDARY
check.duplication.login=true
dup.logout.page=/dup.jsp
dup.logout.message=The same user has logged in elsewhere.
EOF
exec bash "$CATALINA_HOME/bin/catalina.sh" run

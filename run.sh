#!/usr/bin/env bash
# Запуск программы так, как её запускает пользователь: заглушка сервера Kaisa в фоне, затем клиент.
# Порт заглушки - переменная KAISA_PORT (по умолчанию 8080), её данные и журналы - в папке run/.
set -euo pipefail
cd "$(dirname "$0")"
port=${KAISA_PORT:-8080}
mkdir -p run
mvn -B -q install -DskipTests
mvn -B -q -f stubs/kaisa-server/pom.xml exec:java -Dkaisa.port="$port" -Dkaisa.home="$PWD/run" > run/kaisa-server.out 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do
    kill -0 $server 2>/dev/null || { cat run/kaisa-server.out; exit 1; }
    sleep 1
done
echo "Заглушка сервера: http://localhost:$port"
mvn -B -q -f 002_desktopClient/pom.xml javafx:run

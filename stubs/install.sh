#!/usr/bin/env bash
# Lays out a stand-in install of the product in DIR (usage: install.sh DIR): the product's files
# from stubs/install, this project's config/, icon/ and cache/ as DIR/tray, and a MariaDB data
# folder in DIR/mysql/data holding the pms database of stubs/pms.sql, with the user and password
# that the tray's config names. A server still running on an earlier layout there is stopped.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1/tray"
dir=$(cd "$1" && pwd)
cd "$dir/tray"
[ -f config/config.properties ] && "$top/stubs/cmd" /c net stop "$(sed -n 's/^com\.torleto\.projectupdate\.dbService=//p' config/config.properties)"
# The tray folder itself stays, as it may be a running program's working folder.
find "$dir" -mindepth 1 -maxdepth 1 ! -name tray -exec rm -rf {} +
rm -rf "$dir/tray/"*
cp -r "$top/stubs/install/." "$dir/"
cp -r "$top/config" "$top/icon" "$top/cache" "$dir/tray/"
prop() { sed -n "s/^com\.torleto\.projectupdate\.$1=//p" config/config.properties | tr -d '\r'; }
user=$(prop dbUserId)
pass=$(prop dbPassword)
mariadb-install-db --no-defaults --datadir="$dir/mysql/data" --user=root \
	--auth-root-authentication-method=normal --skip-test-db > "$dir/mysql/install.log" 2>&1
"$top/stubs/cmd" /c net start "$(prop dbService)"
mysql --no-defaults --socket="$dir/mysql/data/mysqld.sock" -uroot < "$top/stubs/pms.sql"
mysql --no-defaults --socket="$dir/mysql/data/mysqld.sock" -uroot <<SQL
CREATE USER IF NOT EXISTS '$user'@'localhost';
ALTER USER '$user'@'localhost' IDENTIFIED BY '$pass';
GRANT ALL ON *.* TO '$user'@'localhost' WITH GRANT OPTION;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
GRANT ALL ON *.* TO '$user'@'127.0.0.1' WITH GRANT OPTION;
SQL
"$top/stubs/cmd" /c net stop "$(prop dbService)"

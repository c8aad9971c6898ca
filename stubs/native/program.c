/*
 * Stand-in for the tun2socks and pdnsd programs that the app ships as native executables (built
 * under both names): it prints what it was given, and for pdnsd the configuration file, then runs
 * until it is stopped. It carries no traffic.
 */
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

int main(int argc, char **argv) {
    printf("%s started with:", strrchr(argv[0], '/') ? strrchr(argv[0], '/') + 1 : argv[0]);
    for (int i = 1; i < argc; i++)
        printf(" %s", argv[i]);
    printf("\n");
    for (int i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "-c") == 0) {
            FILE *conf = fopen(argv[i + 1], "r");
            char line[512];
            while (conf && fgets(line, sizeof line, conf))
                fputs(line, stdout);
            if (conf)
                fclose(conf);
        }
    }
    fflush(stdout);
    for (;;)
        pause();
}
